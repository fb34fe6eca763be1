#!/usr/bin/env bash
# Run by the build (pom.xml). Maven copies the aar dependencies to target/aars (test ones to target/test-aars);
# this unpacks each and puts its classes on the classpath.
#   main: unpacks target/aars into target/classes, then runs Debian's aapt once: the R classes of the app, of its
#         other R packages and of every aar (target/generated-sources/r), and the resources apk that Robolectric
#         loads (target/resources.ap_), with the test config that points Robolectric at it.
#   test: unpacks target/test-aars into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar folder, classes folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir"
            unzip -q -o "$aar" -d "$dir"
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
        done
    done
    return 0
}

if [ "${1:-main}" = test ]; then
    unpack "$target/test-aars" "$target/test-classes"
    exit 0
fi

unpack "$target/aars" "$target/classes"

packages=com.solrafen.snappii:com.solrafen.draw:com.solrafen.snappii.calendar:com.solrafen.snappii.speechtotext:com.zhihu.matisse
res=(-S src/main/res)
for dir in "$target"/aars/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)
    [ -n "$package" ] && packages=$packages:$package
done

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
    -I "$framework" --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.snappii_corp.task_manager
EOF
