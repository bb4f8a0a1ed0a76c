#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths and makes R with
# Debian's aapt: the app's ids also as the R of each extra package ($1) and of each AAR package.
set -e
t=target; res=; pkgs=$1
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/classes $t/aar-test-classes $t/generated-sources/r
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  case $aar in */test/*) [ -f $t/aar/main/$(basename $aar) ] && continue ;; esac
  d=$t/aar/x/$(basename $aar .aar)
  mkdir -p $d
  unzip -qo $aar -d $d
  case $aar in */main/*) out=$t/classes ;; *) out=$t/aar-test-classes ;; esac
  # unzip says 11 for a jar that holds nothing but META-INF.
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $out -x 'META-INF/*' || [ $? = 11 ]; fi
  [ $out = $t/classes ] || continue
  if [ -d $d/res ]; then res="$res -S $d/res"; fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S stubs/res $res \
  -A src/main/assets --extra-packages $pkgs -J $t/generated-sources/r -F $t/nocrop.ap_
