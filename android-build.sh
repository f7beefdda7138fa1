#!/usr/bin/env bash
# 构建前一步：解开 aar，用 aapt2 生成 R 与资源包，写 Robolectric 的配置，
# 并生成把代码里的主机名指向本机的 hosts 文件与证书（给后端替身用）。
# 用法: android-build.sh <构建目录> <本机地址>
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
out=$1
address=$2
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes" "$out/aapt/compiled" "$out/generated-sources/r" \
  "$out/generated-test-resources/com/android/tools"

# 解开 aar：classes.jar 与 libs/*.jar 放入 classes（测试用的放入 test-classes）
packages=() links=()
for dir in aars aars-test; do
  dest=$out/classes; [ $dir = aars-test ] && dest=$out/test-classes
  for aar in "$out/$dir"/*.aar; do
    name=$(basename "$aar" .aar); lib=$out/$dir/$name
    if [ ! -d "$lib" ]; then
      mkdir -p "$lib" && (cd "$lib" && jar xf "$aar")
    fi
    for j in "$lib/classes.jar" "$lib"/libs/*.jar; do
      [ -f "$j" ] && (cd "$dest" && jar xf "$j")
    done
    [ $dir = aars-test ] && continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
    if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then
      zip=$out/aapt/compiled/$name.zip
      [ -f "$zip" ] || aapt2 compile --dir "$lib/res" -o "$zip"
      links+=(-R "$zip")
    fi
  done
done
rm -f "$out/classes/META-INF/"*.SF "$out/classes/META-INF/"*.RSA 2>/dev/null || true

# 应用自己的资源最后链接，覆盖库的同名资源
rm -f "$out/aapt/app.zip"
aapt2 compile --dir "$base/src/main/res" -o "$out/aapt/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt2 link -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" -o "$out/aapt/resources.ap_" \
  --java "$out/generated-sources/r" --auto-add-overlay --no-version-vectors \
  --extra-packages "$extra" "${assets[@]}" "${links[@]}" -R "$out/aapt/app.zip"

cat > "$out/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/aapt/resources.ap_
android_custom_package=com.taltaria.demo
PROPS

# 主机设置：代码里写到的每个主机（与 localhost）都指向本机地址
hosts=$(grep -rhoE "https?://[A-Za-z0-9.-]+" "$base/src/main/java" | sed 's#.*://##' | sort -u)
{ echo "$address localhost"; for h in $hosts; do echo "$address $h"; done; } > "$out/hosts.new"
if ! cmp -s "$out/hosts.new" "$out/hosts" || [ ! -f "$out/backend-truststore.jks" ]; then
  rm -f "$out/backend-keystore.jks" "$out/backend-truststore.jks" "$out/backend.crt"
  san="dns:localhost$(for h in $hosts; do printf ',dns:%s' "$h"; done)"
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=$san" -storetype JKS -keystore "$out/backend-keystore.jks" -storepass changeit -keypass changeit
  keytool -exportcert -alias backend -keystore "$out/backend-keystore.jks" -storepass changeit -file "$out/backend.crt"
  keytool -importcert -noprompt -alias backend -file "$out/backend.crt" -storetype JKS \
    -keystore "$out/backend-truststore.jks" -storepass changeit
fi
mv "$out/hosts.new" "$out/hosts"
