// Stand-in for the Strapi-style REST API (v4 response shapes) that the service forwards to; the
// real API is an outside server and is not part of this project. Records live in memory, any
// collection name is accepted, and nothing is checked against a schema.
// Start: node stubs/strapi/server.js   (STRAPI_PORT, default 1337; STRAPI_KEY, default dev-strapi-key)
'use strict';
const http = require('http');

const port = Number(process.env.STRAPI_PORT || 1337);
const key = process.env.STRAPI_KEY || 'dev-strapi-key';
const collections = new Map(); // name -> Map(id -> attributes)
let lastId = 0;

class HttpError extends Error {
  constructor(status, message) {
    super(message);
    this.status = status;
  }
}

function store(name) {
  if (!collections.has(name)) collections.set(name, new Map());
  return collections.get(name);
}

// filters[a][]=v, filters[a][$eq]=v and either under filters[$and][N]; all conditions must hold.
function conditions(query) {
  const result = [];
  for (const name of new Set(query.keys())) {
    if (!name.startsWith('filters')) continue;
    const parts = [...name.slice('filters'.length).matchAll(/\[([^\]]*)\]/g)].map((m) => m[1]);
    while (parts[0] === '$and' && /^\d+$/.test(parts[1] || '')) parts.splice(0, 2);
    const last = parts[parts.length - 1];
    const operator = last === '' || (last && last.startsWith('$')) ? parts.pop() : '';
    if (parts.length === 0 || (operator !== '' && operator !== '$eq')) {
      throw new HttpError(400, `Invalid filter ${name}`);
    }
    result.push({ path: parts, values: query.getAll(name) });
  }
  return result;
}

function matches(row, condition) {
  let value = row;
  for (const part of condition.path) value = value == null ? undefined : value[part];
  return value != null && condition.values.includes(String(value));
}

function list(name, query) {
  const filters = conditions(query);
  return [...store(name)]
    .map(([id, attributes]) => ({ id, attributes }))
    .filter((row) => filters.every((c) => matches({ id: row.id, ...row.attributes }, c)));
}

function page(rows, query) {
  const pageSize = Math.max(1, parseInt(query.get('pagination[pageSize]'), 10) || 25);
  const current = Math.max(1, parseInt(query.get('pagination[page]'), 10) || 1);
  const pagination = { page: current, pageSize, pageCount: Math.ceil(rows.length / pageSize), total: rows.length };
  return { data: rows.slice((current - 1) * pageSize, current * pageSize), meta: { pagination } };
}

function user(id, attributes) {
  const { password, ...rest } = attributes;
  return { id, ...rest };
}

function payload(body) {
  if (!body || typeof body.data !== 'object' || body.data === null) throw new HttpError(400, 'Missing "data" payload');
  return body.data;
}

function single(id, attributes) {
  return { data: { id, attributes }, meta: {} };
}

function handle(method, segments, query, body) {
  const [name, id] = segments;
  if (name === 'users' && id === undefined) {
    if (method === 'GET') return list(name, query).map((row) => user(row.id, row.attributes));
    if (method === 'POST') {
      if (!body || typeof body !== 'object') throw new HttpError(400, 'Missing user');
      store(name).set(++lastId, body);
      return user(lastId, body);
    }
  }
  if (id === undefined) {
    if (method === 'GET') return page(list(name, query), query);
    if (method === 'POST') {
      store(name).set(++lastId, { ...payload(body) });
      return single(lastId, store(name).get(lastId));
    }
    throw new HttpError(405, 'Method not allowed');
  }
  const records = store(name);
  const recordId = Number(id);
  if (!records.has(recordId)) throw new HttpError(404, 'Not Found');
  const attributes = records.get(recordId);
  if (method === 'GET') return single(recordId, attributes);
  if (method === 'PUT') return single(recordId, Object.assign(attributes, payload(body)));
  if (method === 'DELETE') {
    records.delete(recordId);
    return single(recordId, attributes);
  }
  throw new HttpError(405, 'Method not allowed');
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => {
    let status = 200;
    let reply;
    try {
      if (req.headers.authorization !== `Bearer ${key}`) throw new HttpError(401, 'Missing or invalid credentials');
      const url = new URL(req.url, 'http://localhost');
      const segments = url.pathname.split('/').filter(Boolean);
      if (segments[0] !== 'api' || segments.length < 2 || segments.length > 3) throw new HttpError(404, 'Not Found');
      const text = Buffer.concat(chunks).toString();
      let body = null;
      try {
        body = text ? JSON.parse(text) : null;
      } catch (e) {
        throw new HttpError(400, 'Invalid JSON body');
      }
      reply = handle(req.method, segments.slice(1), url.searchParams, body);
    } catch (e) {
      status = e.status || 500;
      reply = { data: null, error: { status, name: 'Error', message: e.message } };
    }
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(reply));
  });
}).listen(port, () => console.log(`Strapi stand-in on port ${port}`));
