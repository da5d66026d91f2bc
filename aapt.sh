#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied into target/aars/main and
# target/aars/test:
#  1. unzips each AAR's classes.jar into target/classes or target/test-classes (the class paths);
#  2. compiles the app's and the AARs' resources with Debian's aapt into target/resources.ap_ and
#     writes R.java for every AAR package (none for the app: its R classes are hand-written);
#  3. tells Robolectric where the manifest and the resources are.
set -euo pipefail
PKG=$1
T=target
GEN=$T/generated-sources/aapt

for scope in main test; do
  classes=$T/classes; [ $scope = test ] && classes=$T/test-classes
  mkdir -p $classes
  for aar in $(ls $T/aars/$scope/*.aar 2>/dev/null); do
    d=${aar%.aar}; rm -rf "$d"; unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $classes; fi
  done
done

res=(-S src/main/res)                    # the first -S wins over later ones
pkgs=()
for d in $(ls -d $T/aars/main/*/); do
  [ -s "$d/R.txt" ] || continue          # an AAR without resources has no R class
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt2's short form <id name="x"/> becomes <item type="id" name="x"/> for aapt v1
  grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i -E \
    's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
  res+=(-S "$d/res")
done

# The manifest as Gradle would merge it: the FileProvider authority's placeholder filled.
M=$T/AndroidManifest.xml
sed -e "s/\${applicationId}/$PKG/g" src/main/AndroidManifest.xml > $M

rm -rf $GEN; mkdir -p $GEN
aapt package -f --auto-add-overlay \
  -M $M -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F $T/resources.ap_ -J $GEN -m
rm -f $GEN/${PKG//.//}/R.java            # the app's R is hand-written

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$M
android_resource_apk=$T/resources.ap_
PROPS
