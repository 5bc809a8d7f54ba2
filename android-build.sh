#!/usr/bin/env bash
# Android steps of the Maven build, run in generate-sources: unpacks the AARs that the dependency
# plugin copied, puts their classes on the class path, makes R and the resource APK with Debian's
# aapt, and tells Robolectric where the manifest, resources and R's package are.
# Usage: android-build.sh <flavour> <applicationId>
set -euo pipefail
flavour=$1
application_id=$2
base=$(cd "$(dirname "$0")" && pwd)
target=$base/target
r_package=com.talvevia.yjtshare.kmyj

unpack() { # <aar dir> <classes dir>
    for aar in "$1"/*.aar; do
        dir=$target/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$2"
        fi
    done
}
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-aar-classes"

sed "s/\${applicationId}/$application_id/g" "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
library_res=()
for dir in "$target"/aar/*/res; do
    library_res+=(-S "$dir")
done
aapt package -f -m --auto-add-overlay \
    -M "$target/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/$flavour/res" -S "$base/src/main/res" "${library_res[@]}" \
    -A "$base/src/main/assets" \
    -J "$target/generated-sources/r" \
    --custom-package "$r_package" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$r_package
EOF
