#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (classes into target/classes, test-only ones into target/test-classes),
# compiles the app's and the libraries' resources with aapt into one id set, writes R for the app's packages
# and each library, and the config through which Robolectric finds the manifest, resources and assets.
# args: <framework-res.apk> <app package> <extra app R packages, ':'-separated>
set -euo pipefail
FRAMEWORK=$1; APP_PKG=$2; EXTRA_APP_PKGS=${3:-}
T=target; AARS=$T/aar
mkdir -p "$AARS" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
fixres() {  # rewrites aapt2-only syntax that aapt (v1) rejects, in place
  local r=$1; [ -d "$r" ] || return 0
  find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([-0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  find "$r" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
}
unpack() {  # $1 = aar file; echoes its unpack dir (kept across runs by .done)
  local aar=$1 d
  d=$AARS/$(basename "$(dirname "$(dirname "$aar")")")-$(basename "$aar" .aar)
  if [ ! -f "$d/.done" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"; fixres "$d/res"; touch "$d/.done"; fi
  echo "$d"
}
IFS=':' read -r -a RUNTIME_AARS < "$T/aar-runtime.txt" || true
IFS=':' read -r -a TEST_AARS < "$T/aar-test.txt" || true
RES_ARGS=(); PKGS=()
for aar in "${RUNTIME_AARS[@]}"; do
  [ -n "$aar" ] || continue
  d=$(unpack "$aar")
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    RES_ARGS+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "${TEST_AARS[@]}"; do
  [ -n "$aar" ] || continue
  case ":$(cat "$T/aar-runtime.txt"):" in *":$aar:"*) continue;; esac
  d=$(unpack "$aar"); [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/test-classes"
done
rm -rf "$T/res-app"; cp -r src/main/res "$T/res-app"; fixres "$T/res-app"
EXTRA=$(IFS=':'; echo "${PKGS[*]}"); [ -n "$EXTRA_APP_PKGS" ] && EXTRA="$EXTRA_APP_PKGS:$EXTRA"
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S "$T/res-app" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" \
  --custom-package "$APP_PKG" --extra-packages "$EXTRA" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=$APP_PKG
PROPS
