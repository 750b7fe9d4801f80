#!/usr/bin/env bash
# Takes each AAR apart: its classes go into this module's output, its res is linked with the app's
# manifest and res by Debian's aapt against Android's framework-res.apk. aapt writes the R classes
# of the app's packages and of every library package, and the resource package (resources.ap_)
# that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
app=$(cd .. && pwd)/src/main
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes/com/android/tools $t/generated-sources/r
res=()
pkgs=com.garnevo.skewer.account
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f --auto-add-overlay --no-version-vectors -M "$app/AndroidManifest.xml" \
  -S "$app/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -m -J $t/generated-sources/r --extra-packages "$pkgs" -F $t/resources.ap_
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$app/AndroidManifest.xml
android_merged_resources=$app/res
android_merged_assets=$app/assets
android_resource_apk=$(pwd)/$t/resources.ap_
android_custom_package=com.garnevo.dreamcompany
PROPS
