#!/bin/bash
# generate-sources step: unpacks the AARs that maven-dependency-plugin copied to target/aars,
# builds the resource table and the library R classes with Debian's aapt, checks R.java's ids.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target X=target/aar G=target/generated-sources/aapt
rm -rf "$X" "$G"
mkdir -p "$X" "$G" "$T/classes" "$T/test-classes" "$T/lstar/res/values"
res=() pkgs=()
for aar in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in */test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [[ $aar == */main/* ]] || continue
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"( */>|></id>)#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# android:lStar and dataExtractionRules (API 31) are missing from Debian's framework-res: a tiny package supplies them.
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/><attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>' > "$T/lstar/res/values/attrs.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/extra.apk"
# Its two warnings about the extra package's entry count are expected and filtered out.
{ aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$T/extra.apk" -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$G" \
  --output-text-symbols "$T" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" 2>&1 >&3 |
  { grep -v -e 'is beyond type entryCount' -e 'entry count inconsistent' || true; } >&2; } 3>&1
rm -rf "$G/app/torverel/dev"
# Every id in R.java must be the one aapt assigned; every pinned resource must be in R.java.
awk 'FILENAME ~ /R.txt$/ { if ($1 == "int") aapt[$2 "/" $3] = $4; next }
  FILENAME ~ /public.xml$/ { if (match($0, /type="[a-z]+" name="[a-z0-9_]+"/)) { split(substr($0, RSTART, RLENGTH), p, "\""); pub[p[2] "/" p[4]] = 1 }; next }
  /final class/ { c = $5 }
  /static int/ { k = c "/" $4; v = $6; sub(";", "", v); java[k] = 1
    if ((k in aapt) && aapt[k] != v) { print "R.java " k " = " v ", aapt assigned " aapt[k]; bad = 1 } }
  END { for (k in pub) if (!(k in java)) { print "public.xml " k " is not in R.java"; bad = 1 }; exit bad }' \
  "$T/R.txt" src/main/res/values/public.xml src/main/java/app/torverel/android/R.java
