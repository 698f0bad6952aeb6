#!/bin/sh
set -e
cd "$(dirname "$0")"
mvn -q -ntp dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=target/aar
mkdir -p target/classes
(cd target/classes && for a in ../aar/*.aar; do jar xf $a classes.jar && jar xf classes.jar && rm classes.jar; done)
mvn -ntp test
