/*
 * Stand-in for the prompt library's button, which no registry serves: a text and a listener; by
 * default the prompt closes after the click.
 */
package me.leefeng.promptlibrary;

public class PromptButton {
    private final String text;
    private final PromptButtonListener listener;
    private boolean dismissAfterClick = true;

    public PromptButton(String text, PromptButtonListener listener) {
        this.text = text;
        this.listener = listener;
    }

    public String getText() {
        return text;
    }

    public PromptButtonListener getListener() {
        return listener;
    }

    public boolean isDismissAfterClick() {
        return dismissAfterClick;
    }

    public void setDismissAfterClick(boolean dismissAfterClick) {
        this.dismissAfterClick = dismissAfterClick;
    }
}
