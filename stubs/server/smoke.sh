#!/usr/bin/env bash
# Replacement for the app's API server, which can't be had here: starts it on a spare port and checks the core flows with curl.
set -euo pipefail
cd "$(dirname "$0")/../.."
PORT=${1:-8189}
B=http://127.0.0.1:$PORT/api/v2
bash stubs/server/run.sh --port "$PORT" > target/server-smoke.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
for _ in $(seq 60); do curl -s -o /dev/null "$B/contents/0" && break; sleep 1; done
json() { python3 -c "import json,sys; d=json.load(sys.stdin); print($1)"; }
check() { [ "$2" = "$3" ] && echo "ok   $1" || { echo "FAIL $1: got '$2', want '$3'"; exit 1; }; }

check "contents by ids" "$(curl -s "$B/contents/1001,2001,77?display=snippet" | json '[c["id"] for c in d["contents"]]')" "['1001', '2001']"
check "search by text" "$(curl -s "$B/search?query=ridge&type=tour" | json '[c["id"] for c in d[0]["contents"]]')" "['1001']"
check "login refused" "$(curl -s -XPOST "$B/community/login" -d '{"username":"demo","password":"x"}' | json 'd["code"]')" "err_wrong_credentials"
TOKEN=$(curl -s -XPOST "$B/community/login" -d '{"username":"demo@example.com","password":"demo1234"}' | json 'd["data"]["token"]')
H="Authorization: Bearer $TOKEN"
check "session needed" "$(curl -s -o /dev/null -w '%{http_code}' "$B/sync/user/profile")" "401"
check "profile" "$(curl -s -H "$H" "$B/sync/user/profile" | json 'd["username"]')" "demo"
ID=$(curl -s -XPOST -H "$H" "$B/tour" -d '{"title":"Smoke tour","point":{"latitude":47.4,"longitude":11.0}}' | json 'd["contents"][0]["id"]')
check "created tour listed" "$(curl -s -H "$H" "$B/sync/user/content?type=tour" | json "'$ID' in [c['id'] for c in d['contents']]")" "True"
check "update" "$(curl -s -XPUT -H "$H" "$B/tour/$ID" -d '{"title":"Smoke tour 2"}' | json 'd["contents"][0]["title"]')" "Smoke tour 2"
check "delete" "$(curl -s -o /dev/null -w '%{http_code}' -XDELETE -H "$H" "$B/tour/$ID")" "200"
check "deleted gone" "$(curl -s "$B/contents/$ID" | json 'len(d["contents"])')" "0"
check "logout" "$(curl -s -XPOST "$B/community/logout" -d "{\"token\":\"$TOKEN\"}" | json 'd["code"]')" "ok_101"
