#!/usr/bin/env bash
# Builds the Android resources with Debian's aapt, for the compile and for Robolectric.
# Maven copies the app's AARs to TARGET/aars/main and all of them, the tests' too, to
# TARGET/aars/test. This unpacks them, puts the app's classes beside its own and the tests' only
# beside the tests, writes each library's R.java and the resource apk, and tells Robolectric
# where that apk is. The app keeps its own hand-written R.java.
set -euo pipefail
target=$1
aars=$target/aars
gen=$target/generated-sources/r
rm -rf "$aars/unpacked" "$gen"
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"

unpack_classes() { # aar, classes folder
    local dir=$aars/unpacked/$(basename "$1" .aar)
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
}

res=()
packages=()
for aar in "$aars"/main/*.aar; do
    unpack_classes "$aar" "$target/classes"
    dir=$aars/unpacked/$(basename "$aar" .aar)
    if [ -d "$dir/res" ]; then
        # aapt v1 does not read the <id name="..."/> shorthand.
        find "$dir/res" -path '*/values*/*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$aars"/test/*.aar; do
    if [ ! -f "$aars/main/$(basename "$aar")" ]; then unpack_classes "$aar" "$target/test-classes"; fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/app.apk"
rm "$gen/com/a1782963531828/R.java"
echo "android_resource_apk=$target/app.apk" > "$target/test-classes/com/android/tools/test_config.properties"
