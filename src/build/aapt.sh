#!/usr/bin/env bash
# Run by maven-antrun-plugin (generate-sources). Args: BASEDIR BUILDDIR FRAMEWORK_RES_DIR (AndroidManifest.xml + resources.arsc of an android-all jar)
# 1. unpack every AAR copied by maven-dependency-plugin into target/aar/{main,test}/<name>/
# 2. aapt (v1, Debian) packages src/main/res + every AAR's res/ against framework-res.apk into target/resources.ap_
#    and writes R.java for the app package and (--extra-packages) for every AAR package, same ids everywhere
# 3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
BASE=$1; T=$2; FWDIR=$3
FW="$T/framework-res.apk"
if [ ! -f "$FW" ] || [ "$FWDIR/resources.arsc" -nt "$FW" ]; then
  (cd "$FWDIR" && jar --create --no-compress --no-manifest --file "$FW" AndroidManifest.xml resources.arsc)
fi
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
unpack() { # zip dir
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
for kind in main test; do
  mkdir -p "$T/aar/$kind"
  for f in "$T/aar/$kind-aars"/*.aar; do
    [ -e "$f" ] || continue
    d="$T/aar/$kind/$(basename "$f" .aar)"
    if [ -d "$d" ] && [ "$d" -nt "$f" ]; then continue; fi
    rm -rf "$d"; mkdir -p "$d"; unpack "$f" "$d"
    # aapt v1 doesn't know aapt2-only syntax: <id name="x"/> -> <item type="id" name="x"/>
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
  done
done
RES_ARGS=(); PKGS=()
for d in "$T"/aar/main/* "$T"/aar/test/*; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
GEN="$T/generated-sources/aapt"; rm -rf "$GEN"; mkdir -p "$GEN"
APP_RES=(); [ -d "$BASE/src/main/res" ] && APP_RES=(-S "$BASE/src/main/res")
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${APP_RES[@]}" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$GEN" -F "$T/resources.ap_" --extra-packages "$EXTRA" > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log" >&2; exit 1; }
# the app commits its own R.java (ids pinned by res/values/public.xml): drop aapt's copy of it
rm -f "$GEN/com/evrabex/app/R.java"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
PROPS
echo "aapt: $(echo "$EXTRA" | tr ':' '\n' | wc -l) extra R packages, ${#RES_ARGS[@]} res args"
