#!/bin/bash
# Unpacks the AARs that Maven copied (their classes go on the class path) and runs Debian's aapt:
# R for the app and for every AAR package, and the resource APK that Robolectric reads.
set -e
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
packages=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
    [ -f "$aar" ] || continue
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case "$aar" in $t/aar-test/*) dest=$t/test-classes ;; *) dest=$t/classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
    [ "$dest" = $t/classes ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.alvavia.mpower
END
