#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto one class-path jar, builds the
# native stand-in into the asset iemoji.7z, runs aapt over the app's and the libraries' resources
# (R.java, resource APK), remaps the Kotlin synthetics plugin, writes Robolectric's config and
# makes the stand-in server's certificate, hosts file and data copy.
set -euo pipefail
mkdir -p "$1"
target=$(cd "$1" && pwd)
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

# 1. AARs: classes.jar and libs/*.jar merged into target/aar-classes.jar; res/ kept per AAR.
rm -rf "$target/aar" "$target/aar-merge"
mkdir -p "$target/aar" "$target/aar-merge"
extra=()
res_args=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$target/aar-merge"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | sed 's/package="\(.*\)"/\1/')
    extra+=("$pkg")
    res_args+=(-S "$dir/res")
  fi
done
rm -rf "$target/aar-classes.jar" "$target/aar-merge/META-INF"
(cd "$target/aar-merge" && jar cf "$target/aar-classes.jar" .)

# The Matisse stand-in's own resources (stubs/android/res) get their R in com.zhihu.matisse.
extra+=(com.zhihu.matisse)
res_args+=(-S "$base/stubs/android/res")

# 2. The native library's stand-in, packed as the app's asset iemoji.7z.
assets="$target/assets"
rm -rf "$assets" && mkdir -p "$assets"
bash "$base/stubs/native/build.sh" "$target/native" "$assets/iemoji.7z"

# 3. aapt: R.java for the app and each library package with resources, and the resource APK.
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
asset_args=(-A "$assets")
[ -d "$base/src/main/assets" ] && asset_args+=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" "${asset_args[@]}"

# 4. kotlin-android-extensions is built for the embeddable compiler: remap it for the plain one.
cp_asm="$target/buildtools/asm-9.6.jar:$target/buildtools/asm-commons-9.6.jar"
java -cp "$cp_asm" "$base/buildtools/Remap.java" \
  "$target/buildtools/kotlin-android-extensions-1.7.21.jar" \
  "$target/buildtools/android-extensions-remapped.jar"

# 5. Robolectric reads the manifest, the resource APK and the R package from here.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.evnenix.android.iemoji
PROPS

# 6. The stand-in server's certificate and the host names that point at this machine.
bash "$base/stubs/server/certs.sh" "$target/server"
rm -rf "$target/server/data" && cp -r "$base/stubs/server/data" "$target/server/data"
