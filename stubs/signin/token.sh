#!/usr/bin/env bash
# Stand-in for the sign-in service that issues callers' tokens, which is not part of this project.
# Prints an RS256 JWT signed with the development key pair beside it (private.pem signs, the
# service checks with public.pem): subject <email>, claim "auth" holding the roles, valid 1 hour.
# Usage: stubs/signin/token.sh <email> [ROLE ...]   e.g. token.sh admin@example.com ROLE_ADMIN
set -euo pipefail
[ $# -ge 1 ] || { echo "usage: $0 <email> [ROLE ...]" >&2; exit 2; }
dir=$(cd "$(dirname "$0")" && pwd)
email=$1
shift
roles=""
for role in "$@"; do roles+="${roles:+,}\"$role\""; done
b64() { openssl base64 -A | tr '+/' '-_' | tr -d '='; }
now=$(date +%s)
header=$(printf '{"alg":"RS256","typ":"JWT"}' | b64)
payload=$(printf '{"sub":"%s","auth":[%s],"iat":%d,"exp":%d}' "$email" "$roles" "$now" $((now + 3600)) | b64)
signature=$(printf '%s.%s' "$header" "$payload" | openssl dgst -sha256 -sign "$dir/private.pem" -binary | b64)
echo "$header.$payload.$signature"
