#!/usr/bin/env bash
# Build step that pom.xml runs before compiling. Maven puts no AAR on a class path, so each library
# AAR that dependency:copy left in target/aar (target/test-aar for test libraries) is unpacked here:
# its classes go into target/classes (target/test-classes), as they would go into the app's dex, and
# its resources are linked with the app's by Debian's aapt, which writes R for the app and for each
# library package, and target/resources.ap_, the resource package that Robolectric loads.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # unpack every AAR in $1, and put its classes into $2
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
    done
    return 0
}
unpack target/aar target/classes
unpack target/test-aar target/test-classes

# Debian's aapt predates the <id name="..."/> shorthand of newer libraries.
sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' target/aar/*/res/values/values.xml

# Its framework-res is API 29, which lacks android:lStar (API 31), an attribute androidx.core declares
# in a styleable. A second include package adds that one attribute under its platform id, so R keeps
# ColorStateListItem_android_lStar as the library's code reads it.
mkdir -p target/lstar/res/values
echo '<manifest package="android"/>' > target/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101064c"/></resources>' \
    > target/lstar/res/values/attrs.xml
aapt package -f -x -M target/lstar/AndroidManifest.xml -S target/lstar/res -F target/lstar.apk

# The app's resources come first and win; React Native's old resources are not linked (nothing here
# uses them). Each library whose R.txt names resources gets an R class in its own package.
args=(-S src/main/res)
packages=
for dir in target/aar/*/; do
    case $dir in */react-native/) continue ;; esac
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
mkdir -p target/generated-sources/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" \
    -I "$framework" -I target/lstar.apk --extra-packages "${packages#:}" \
    -J target/generated-sources/aapt -F target/resources.ap_ 2>&1 | { grep -v '^ResourceType W' || true; }
