/* Stand-in for the prompt library's button listener, which no registry serves. */
package me.leefeng.promptlibrary;

public interface PromptButtonListener {
    void onClick(PromptButton button);
}
