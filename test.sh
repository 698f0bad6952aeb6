#!/bin/sh
set -e
mvn -q dependency:copy-dependencies -DincludeTypes=aar
mkdir -p target/classes
(cd target/classes && for a in ../dependency/*.aar; do jar xf $a classes.jar && jar xf classes.jar; done)
sed 's/${applicationId}/dev.zalnerel.capturable/' src/main/AndroidManifest.xml >target/AndroidManifest.xml
aapt package -f -M target/AndroidManifest.xml -S src/main/res -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
mvn -ntp test
