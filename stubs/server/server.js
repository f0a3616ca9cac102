// Stand-in for the app's servers, all in one node program:
// - the Parse backend: parse-server at http://localhost:1337/parse, on the MongoDB stand-in
//   (stubs/mongo), loaded with seed.json when its database is empty;
// - the GIF media host: media/ at http://localhost:1337/media (app_media_url names it
//   http://media.gifoji.com:1337/media), web image files at /web;
// - Google's image search: GET /ajax/services/search/images over HTTPS on port 443, paging
//   through the files of web/ whose names hold every word of q.
const fs = require('fs');
const path = require('path');
const https = require('https');
const express = require('express');
const { ParseServer } = require('parse-server');

const RUN = path.join(__dirname, 'run');
const MEDIA = path.join(__dirname, 'media');
const WEB = path.join(__dirname, 'web');
const SERVER_URL = 'http://localhost:1337/parse';
const APP_ID = 'gifoji-app-id';
const MASTER_KEY = 'gifoji-master-key';

// seed.json names the row a reference field points to; this says by which field.
const REFERENCES = {
  category_id: ['Category', 'name'],
  language_id: ['Language', 'language'],
  subcategory_id: ['SubCategory', 'name'],
  images_id: ['Images', 'image_name'],
  feelings_id: ['Feelings', 'name'],
};

async function parseRequest(method, url, body, contentType) {
  const res = await fetch(SERVER_URL + url, {
    method,
    headers: {
      'X-Parse-Application-Id': APP_ID,
      'X-Parse-Master-Key': MASTER_KEY,
      'Content-Type': contentType || 'application/json',
    },
    body: contentType ? body : JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(method + ' ' + url + ': ' + JSON.stringify(json));
  return json;
}

// Writes seed.json with the master key, unless the database already holds it.
async function loadSeed() {
  const existing = await parseRequest('GET', '/classes/app_version?limit=1');
  if (existing.results.length > 0) return;
  const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
  const ids = {}; // class -> name -> objectId
  for (const className of Object.keys(seed)) {
    if (className.startsWith('_')) continue;
    ids[className] = {};
    for (const row of seed[className]) {
      const data = {};
      for (const [key, value] of Object.entries(row)) {
        if (REFERENCES[key]) {
          const [refClass, refField] = REFERENCES[key];
          data[key] = ids[refClass][value];
          if (!data[key]) throw new Error('seed: no ' + refClass + ' named ' + value);
        } else if (value && value.file) {
          const bytes = fs.readFileSync(path.join(MEDIA, value.file));
          const type = value.file.endsWith('.jpg') ? 'image/jpeg' : 'image/gif';
          const file = await parseRequest('POST', '/files/' + value.file, bytes, type);
          data[key] = { __type: 'File', name: file.name, url: file.url };
        } else {
          data[key] = value;
        }
      }
      const created = await parseRequest('POST', '/classes/' + className, data);
      const nameField = Object.values(REFERENCES).find(([c]) => c === className);
      if (nameField) ids[className][row[nameField[1]]] = created.objectId;
    }
  }
  console.log('seed loaded');
}

// GET /ajax/services/search/images?q=&rsz=&start=, as Google's AJAX image search answers it.
function imageSearch(req, res) {
  const words = String(req.query.q || '').toLowerCase().split(/\s+/).filter(Boolean);
  const start = parseInt(req.query.start, 10) || 0;
  const rsz = parseInt(req.query.rsz, 10) || 8;
  const matches = fs.readdirSync(WEB)
    .filter((name) => words.length > 0 && words.every((w) => name.toLowerCase().includes(w)))
    .sort();
  const results = matches.slice(start, start + rsz)
    .map((name) => ({ url: 'http://localhost:1337/web/' + encodeURIComponent(name) }));
  res.json({ responseData: { results } });
}

async function main() {
  const parse = new ParseServer({
    databaseURI: 'mongodb://127.0.0.1:27017/gifoji',
    appId: APP_ID,
    clientKey: 'gifoji-client-key',
    masterKey: MASTER_KEY,
    serverURL: SERVER_URL,
    publicServerURL: SERVER_URL,
    appName: 'Gifoji',
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    protectedFields: { _User: { '*': [] } },
    protectedFieldsOwnerExempt: false,
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
    emailAdapter: require('./mailAdapter'),
    auth: { facebook: { module: require('./facebookAuth') } },
  });
  await parse.start();

  const app = express();
  app.use('/parse', parse.app);
  app.use('/media', express.static(MEDIA));
  app.use('/web', express.static(WEB));
  app.get('/ajax/services/search/images', imageSearch);

  await new Promise((resolve) => app.listen(1337, '127.0.0.1', resolve));
  const tls = { key: fs.readFileSync(path.join(RUN, 'key.pem')), cert: fs.readFileSync(path.join(RUN, 'cert.pem')) };
  await new Promise((resolve) => https.createServer(tls, app).listen(443, '127.0.0.1', resolve));
  console.log('listening on http://localhost:1337 and https://127.0.0.1:443');
  await loadSeed();
}

main().catch((err) => {
  console.error(err);
  process.exit(1);
});
