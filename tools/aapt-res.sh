#!/usr/bin/env bash
# Builds target/resources.ap_ (app + AAR resources, aapt v1 from Debian) and R.java for every
# library package, then points Robolectric at it through com/android/tools/test_config.properties.
# Usage: aapt-res.sh <target dir>   (run by Maven in generate-sources, after the AARs are unpacked)
set -euo pipefail
T=$(realpath "$1"); B=$(dirname "$T"); FW=/usr/share/android-framework-res/framework-res.apk
FONT=/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf
if ! command -v aapt >/dev/null || [ ! -f $FW ] || [ ! -f $FONT ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res fonts-droid-fallback >/dev/null
fi
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
# unpack each AAR; its classes (classes.jar, libs/*.jar) go straight into target/classes
mkdir -p "$T/classes"
for a in "$T"/aar/*.aar; do
  d="${a%.aar}"; [ "$d" -nt "$a" ] && continue
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  # aapt2-only syntax -> aapt v1
  find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' {} + 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$T/classes" && jar xf "$j"); done
done
rm -rf "$T/classes/META-INF/versions" "$T/classes/module-info.class"
# R.font.msyh: a copy of the machine's CJK font under the name the code asks for
mkdir -p "$T/font-res/font"; cp "$FONT" "$T/font-res/font/msyh.ttf"
RES=(-S "$B/src/main/res" -S "$T/font-res"); PKGS=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
# API 29 framework-res lacks android:lStar (API 31, used by androidx.core's ColorStateListItem):
# a one-attr "android" package supplies it with its real id
S="$T/fw-stub"; mkdir -p "$S/res/values"
echo '<manifest package="android"/>' > "$S/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$S/res/values/attrs.xml"
aapt package -f -x -M "$S/AndroidManifest.xml" -S "$S/res" -F "$S/stub.apk"
GEN="$T/generated-sources/r"; rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f --auto-add-overlay --no-version-vectors -M "$B/src/main/AndroidManifest.xml" "${RES[@]}" \
  -I $FW -I "$S/stub.apk" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/resources.ap_" -m -J "$GEN" \
  2> >(grep -v 'ResourceType W' >&2)
# the app ships its own R.java with fixed ids: keep it, drop the generated copy after checking ids agree
APP_R="$GEN/${APP_PKG//.//}/R.java"
SHIPPED=$(find "$B/src/main/java" -path "*/${APP_PKG//.//}/R.java" | head -1)
if [ -n "$SHIPPED" ]; then
  for kv in $(grep -o 'int [a-z_0-9]* = 0x[0-9a-f]*' "$SHIPPED" | awk '{print $2"="$4}'); do
    grep -q "int ${kv%=*}=${kv#*=};" "$APP_R" || { echo "aapt id differs from shipped R.java: $kv" >&2; exit 1; }
  done
fi
rm -f "$APP_R"
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$B/src/main/AndroidManifest.xml" "$T/resources.ap_" "$APP_PKG" > "$T/test-classes/com/android/tools/test_config.properties"
