#!/usr/bin/env bash
# Builds every module and runs all tests, isolated from any real network and USB bus:
# the tests run offline in network namespace A with a private tmpfs on /sys/bus, and the
# printer stand-in's Wi-Fi side runs in namespace B, joined to A by a veth pair.
# Needs root (ip netns, unshare, mount). Everything it makes is removed on exit.
set -euo pipefail
cd "$(dirname "$0")"
command -v ip > /dev/null || { apt-get update -qq && apt-get install -y -qq iproute2; }

# Resolve everything while the registry can be reached: nothing can be fetched inside A.
mvn -B -q install -DskipTests
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2

A=stario-a-$$
B=stario-b-$$
cleanup() {
  for pid in $(ip netns pids "$B" 2>/dev/null); do kill "$pid" 2>/dev/null || true; done
  ip netns del "$A" 2>/dev/null || true
  ip netns del "$B" 2>/dev/null || true
}
trap cleanup EXIT
ip netns add "$A"
ip netns add "$B"
ip link add a0 netns "$A" type veth peer name b0 netns "$B"
ip -n "$A" addr add 10.231.0.1/24 dev a0
ip -n "$B" addr add 10.231.0.2/24 dev b0
ip -n "$B" addr add 10.231.0.3/24 dev b0
for link in lo a0; do ip -n "$A" link set "$link" up; done
for link in lo b0; do ip -n "$B" link set "$link" up; done

# Namespace B: an online printer at .2 and an offline one at .3.
ip netns exec "$B" java -cp stubs/target/classes stubs.PrinterStandIn 10.231.0.2 10.231.0.3,offline \
  > stubs/target/stand-in.log 2>&1 &
until grep -q offline stubs/target/stand-in.log; do sleep 0.2; done

ip netns exec "$A" unshare -m sh -c 'mount -t tmpfs tmpfs /sys/bus && mkdir -p /sys/bus/usb/devices &&
  mvn -B -o install -Dprinter.address=10.231.0.2 -Dprinter.offlineAddress=10.231.0.3'
