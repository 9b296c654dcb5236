#!/usr/bin/env bash
# Does what the Android build would do before compiling: unpacks the AARs onto the class path,
# gives each app resource its id from R.java (res/values/public.xml), compiles the resources with
# Debian's aapt into target/app.ap_ with the libraries' R classes, and writes the file through
# which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
X=$T/aar/x

if [ ! -f "$X/.done" ] || [ pom.xml -nt "$X/.done" ]; then
  rm -rf "$X"; mkdir -p "$X" "$T/classes" "$T/test-classes"
  for aar in "$T"/aar/all/*.aar; do
    n=$(basename "$aar" .aar); d=$X/$n
    unzip -qo "$aar" -d "$d"
    # Test-scope AARs (androidx.test:monitor and the like) go to the test class path only.
    if [ -f "$T/aar/main/$n.aar" ]; then out=$T/classes; else out=$T/test-classes; rm -rf "$d/res"; fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    # aapt 1 does not know <id name=".."/>.
    if [ -d "$d/res" ]; then
      grep -rl '<id name=' "$d/res" | xargs -r sed -i 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g' || true
    fi
  done
  touch "$X/.done"
fi

python3 - <<'PY'
import glob, os, re
R = open("src/main/java/com/elbenex/chatapp/R.java").read()
ids = {}
for cls, body in re.findall(r"class (\w+) \{(.*?)private \1\(\)", R, re.S):
    for name, val in re.findall(r"int (\w+)=(0x[0-9a-f]+);", body):
        ids[(cls, name)] = val
have = set()
for f in glob.glob("src/main/res/*/*"):
    kind = os.path.basename(os.path.dirname(f)).split("-")[0]
    if kind == "values":
        if f.endswith("public.xml"):
            continue
        x = open(f).read()
        for tag, name in re.findall(r'<(string|string-array|color|style|item type="id")\s+name="([^"]+)"', x):
            cls = {"string-array": "array", 'item type="id"': "id"}.get(tag, tag)
            have.add((cls, name))
    else:
        have.add((kind, os.path.basename(f).split(".")[0]))
lines = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- Written by build/resources.sh: the ids of R.java. -->", "<resources>"]
for (cls, name) in sorted(have):
    key = (cls, name.replace(".", "_"))
    if key in ids:
        lines.append(f'    <public type="{cls}" name="{name}" id="{ids[key]}"/>')
lines.append("</resources>")
text = "\n".join(lines) + "\n"
p = "src/main/res/values/public.xml"
if not os.path.exists(p) or open(p).read() != text:
    open(p, "w").write(text)
PY

res=(-S src/main/res); pkgs=()
for d in "$X"/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
G=$T/generated-sources/r
rm -rf "$G"; mkdir -p "$G"
# Debian's framework-res is API 29: the manifest's android:dataExtractionRules (API 31) takes its
# platform id from a one-attribute include.
F=$T/framework-attrs; mkdir -p "$F/res/values"
echo '<manifest package="android"/>' > "$F/AndroidManifest.xml"
echo '<resources><attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>' > "$F/res/values/attrs.xml"
aapt package -f -x -M "$F/AndroidManifest.xml" -S "$F/res" -F "$F/attrs.apk"
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$F/attrs.apk" -F "$T/app.ap_" -J "$G" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The committed R.java is the app's R class.
rm -f "$G/com/elbenex/chatapp/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.elbenex.chatapp
PROPS
bash stubs/server/certs.sh > /dev/null
