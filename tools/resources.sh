#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs that Maven resolved (their classes
# into target/classes, test-only ones into target/test-classes) and compiles the app's, Capacitor's
# and the AARs' resources with Debian's aapt into target/resources.apk, with R for the libraries.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
# Capacitor's Android library comes from the npm registry, pinned by package-lock.json.
[ -d "$CAP" ] || npm ci --no-audit --no-fund
rm -rf "$T/aar" "$T/r-all" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/r-all" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
res=()
for f in "$T"/aar-files/main/*.aar "$T"/aar-files/test/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  [ -d "$d" ] && continue
  out="$T/classes"
  case "$f" in */test/*) out="$T/test-classes" ;; esac
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
  done
  if [ "$out" = "$T/classes" ] && [ -d "$d/res" ]; then
    # aapt (v1) does not read aapt2's shorthand <id name="x"/>.
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$CAP/res" "${res[@]}" \
  -A src/main/assets -A "$CAP/assets" \
  -J "$T/r-all" -F "$T/resources.apk" \
  --extra-packages com.getcapacitor.android:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.recyclerview:androidx.coordinatorlayout:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
# The app's own R (app.lanvilio.pilot) is hand-written and stays; only the libraries' R are used.
rm -rf "$T/r-all/app/lanvilio/pilot"
cp -r "$T/r-all/." "$T/generated-sources/r/"
