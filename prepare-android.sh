#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after the AARs were copied into target/aars.
# Puts each AAR's classes on the class paths (main ones in target/classes, androidx.test ones in
# target/test-classes), packages the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_, writes the R classes of the libraries, and tells Robolectric where the
# manifest and the packaged resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # aar file, folder its classes go to
    local work="$T/aar/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$work"
    for jar in "$work/classes.jar" "$work"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
}

res=(-S src/main/res)
packages=()
for aar in "$T"/aars/main/*.aar; do
    unpack "$aar" "$T/classes"
    work="$T/aar/$(basename "$aar" .aar)"
    if [ -d "$work/res" ]; then
        # aapt v1 reads neither the short id form nor android:lStar (API 31).
        find "$work/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$work/res")
    fi
    if [ -s "$work/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$T"/aars/test/*.aar; do
    unpack "$aar" "$T/test-classes"
done

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    --min-sdk-version 24 --target-sdk-version 35 --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" "${res[@]}"
# The app's own R.java is committed, with the ids that res/values/public.xml pins.
rm "$T/generated-sources/r/com/renrelor/htmltomp4/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.renrelor.htmltomp4
PROPERTIES
