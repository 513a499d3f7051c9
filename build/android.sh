#!/bin/bash
# Run by Maven (generate-sources): unpacks the support AARs' classes into target/classes, has Debian's aapt
# make the R classes and the resource APK (with the assets and stubs/ffmpeg as each CPU's binary), and writes
# the test_config.properties through which Robolectric finds them.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/assets
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
res=(-S src/main/res)
pkgs=()
for a in $t/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $t/classes
    done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
cp -r src/main/assets/. $t/assets/
for cpu in x86 armeabi-v7a; do
    mkdir -p $t/assets/$cpu
    cp stubs/ffmpeg $t/assets/$cpu/ffmpeg
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.lormeno.slowmotionvideomaker
PROPS
