#!/bin/bash
# Run by exec-maven-plugin at generate-sources, after maven-dependency-plugin copied the
# AARs into target/aars/main (compile+runtime scope) and target/aars/test (test scope).
#  1. unzips each AAR into target/aars/*/NAME/ and its classes.jar (and libs/*.jar) into
#     target/classes (main) or target/test-classes (test): javac and surefire see them there
#  2. aapt (v1, Debian): R.java for the app package, the app's further R packages and every
#     AAR package with a non-empty R.txt; and target/resources.ap_ (resources.arsc + binary XML)
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
#  4. compiles the native-library stand-in of stubs/native into target/native (java.library.path)
# Needs: apt-get install aapt android-framework-res unzip gcc
set -euo pipefail
base=$(cd "${1:-.}" && pwd)
target=$base/target
app_pkg=net.ralleria.roularta.rmgmagazine
extra_app_pkgs=com.allalin.androidreader   # colon-separated: the app's further R packages
framework=/usr/share/android-framework-res/framework-res.apk   # API 29
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

extract_classes() {  # $1 = dir of copied AARs, $2 = class output dir
  mkdir -p "$2"
  [ -d "$1" ] || return 0
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    aar=${f%.aar}/
    rm -rf "$aar"; mkdir -p "$aar"; unzip -qo "$f" -d "$aar"
    for j in "$aar"classes.jar "$aar"libs/*.jar; do
      if [ -f "$j" ]; then (cd "$2" && unzip -qo "$j"); fi
    done
  done
}
extract_classes "$target/aars/main" "$target/classes"
extract_classes "$target/aars/test" "$target/test-classes"

res_args=(-S "$base/src/main/res")   # first -S wins; AAR res are overlays
pkgs=$extra_app_pkgs
for aar in "$target"/aars/main/*/; do
  if [ -s "${aar}R.txt" ]; then      # the AAR's classes may use its R class: generate it
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml" | head -1)
    if [ -n "$p" ]; then pkgs="$pkgs:$p"; fi
  fi
  [ -d "${aar}res" ] || continue
  # Make aapt2-era AAR resources acceptable to aapt (v1) and to the API 29 framework-res.apk:
  # - drop res dirs for API > 29 (values-v31 uses @android:color/system_*); defaults remain
  for d in "${aar}"res/*-v*; do
    v=$(basename "$d" | sed -n 's/.*-v\([0-9][0-9]*\)\(-.*\)\{0,1\}$/\1/p')
    if [ -n "$v" ] && [ "$v" -gt 29 ]; then rm -rf "$d"; fi
  done
  # - <id name=".."/> -> <item type="id" name=".."/>
  # - drop <attr name="android:lStar"/> (API 31, androidx.core >= 1.7; alias added below)
  # - no format="" on a framework attr inside <declare-styleable> (constraintlayout)
  # - <dimen>30%</dimen> -> <item type="dimen" format="fraction"> (material)
  find "${aar}res" -path '*/values*/*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e '/<attr name="android:lStar"\/>/d' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  # - "@id/x" used before the element that declares "@+id/x" (material layouts) -> "@+id/x"
  find "${aar}res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  res_args+=(-S "${aar}res")
done
asset_args=()
if [ -d "$base/src/main/assets" ]; then asset_args=(-A "$base/src/main/assets"); fi

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$target/generated-sources/r" \
  --custom-package "$app_pkg" --extra-packages "$pkgs" \
  -F "$target/resources.ap_"

# androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar
# (NoSuchFieldError without it): alias it to the app attribute lStar, which has the same meaning
for r in $(grep -rl 'ColorStateListItem_lStar' "$target/generated-sources/r"); do
  grep -q 'ColorStateListItem_android_lStar' "$r" || sed -i \
    's/^\(\s*\)public static final int ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$r"
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
PROPS

mkdir -p "$target/native"
gcc -shared -fPIC -o "$target/native/libchilkat.so" "$base/stubs/native/chilkat.c"
