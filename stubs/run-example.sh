#!/usr/bin/env bash
# Runs the example application (src/test/java/moka/sdk/example) against stubs/operator.py, the
# operator's stand-in. Both listen on MOKA_APP_PORT, each on a host of its own, so the stand-in
# runs in a network namespace joined to this one by a veth pair. Run as root after the README's
# build command, with the messages to publish as arguments; Ctrl-C stops it and cleans up.
set -eu
cd "$(dirname "$0")/.."

namespace=moka-operator
app_address=${MOKA_EXAMPLE_APP_ADDRESS:-10.231.0.1}
operator_address=${MOKA_EXAMPLE_OPERATOR_ADDRESS:-10.231.0.2}

cleanup() {
  for pid in ${example_pid:-} ${operator_pid:-}; do kill "$pid" 2>/dev/null || true; done
  ip link delete moka-app 2>/dev/null || true
  ip netns delete "$namespace" 2>/dev/null || true
}
trap cleanup EXIT

ip netns add "$namespace"
ip link add moka-app type veth peer name moka-operator netns "$namespace"
ip addr add "$app_address/30" dev moka-app
ip link set moka-app up
ip -n "$namespace" addr add "$operator_address/30" dev moka-operator
ip -n "$namespace" link set moka-operator up

export MOKA_NAME=example MOKA_OPERATOR=$operator_address MOKA_APP_PORT=8080 MOKA_MESSAGING_PORT=7000
export MOKA_USERNAME=moka MOKA_PASSWORD=example-password MOKA_MESSAGING_TOKEN=example-token

ip netns exec "$namespace" python3 stubs/operator.py "$app_address" &
operator_pid=$!

mvn -B -q test-compile org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath \
  -Dmdep.includeScope=test -Dmdep.outputFile=target/example.classpath
java -classpath "target/test-classes:target/classes:$(cat target/example.classpath)" moka.sdk.example.ExampleKt "$@" &
example_pid=$!
wait "$example_pid"
