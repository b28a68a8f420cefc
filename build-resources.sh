#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the aars that target/aar holds, merges the assets,
# makes R and the resource apk with aapt, writes Robolectric's test config, and makes the stand-in
# servers' keystore.
# $1: the framework-res.apk that aapt links against.
set -euo pipefail
cd "$(dirname "$0")"
base=$(pwd)
t=$base/target
mkdir -p "$t/classes" "$t/test-classes" "$t/gen" "$t/test-config/com/android/tools"
res=(-A "$t/assets")
# The app's assets and the stand-ins' (stubs/assets) in one folder, as aapt and Robolectric take one.
rm -rf "$t/assets" && mkdir -p "$t/assets"
for a in src/main/assets stubs/assets; do [ -d $a ] && cp -r $a/. "$t/assets/"; done
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$t/aar/$name" && mkdir -p "$t/aar/$name"
  unzip -qo "$aar" -d "$t/aar/$name"
  into=$t/classes
  [ "$name" = monitor ] && into=$t/test-classes
  [ -f "$t/aar/$name/classes.jar" ] && unzip -qo "$t/aar/$name/classes.jar" -d "$into"
  [ -d "$t/aar/$name/res" ] && res+=(-S "$t/aar/$name/res")
done
aapt package -f -m --auto-add-overlay \
  --extra-packages com.mobeta.android.dslv:android.support.compat:android.support.coreui:android.support.coreutils \
  -J "$t/gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$1" -F "$t/app.ap_"
cat > "$t/test-config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
EOF
# The https names that the stand-in servers answer for (stubs/hosts), in one certificate.
if [ ! -f "$t/standin.jks" ] || [ stubs/hosts -nt "$t/standin.jks" ]; then
  rm -f "$t/standin.jks"
  san=$(awk '!/^#/ && NF {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
  keytool -genkeypair -keystore "$t/standin.jks" -storepass standin -keypass standin -alias standin \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "SAN=$san" >/dev/null 2>&1
fi
