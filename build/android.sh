#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R with aapt (see README, "Build").
# $1: the build directory; it reads $1/aars.txt, written by dependency:list.
set -euo pipefail
out=$1; root=$(cd "$(dirname "$0")/.." && pwd)
aars=$out/aars; gen=$out/generated-sources/r
mkdir -p "$aars" "$gen" "$out/classes" "$out/test-classes"
res=(); pkgs=()
while read -r line; do
  f=$(echo "$line" | sed -E 's/ -- .*//; s/.*:(\/.*\.aar)$/\1/')
  [[ $f == /*.aar ]] || continue
  scope=$(echo "$line" | awk -F: '{print $5}')
  name=$(basename "$f" .aar); dir=$aars/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$f" -d "$dir"
    if [ -d "$dir/res" ]; then   # aapt1 knows neither <id name=.../> nor API 31's lStar
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
      { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i '/<attr name="android:lStar"/d; /android:lStar/d'
    fi
  fi
  dest=$out/classes; [ "$scope" = test ] && dest=$out/test-classes
  [ -f "$dir/classes.jar" ] && (cd "$dest" && unzip -qo "$dir/classes.jar")
  [ "$scope" = test ] && continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < "$out/aars.txt"
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.sollaren.mcomet2
PROPS
