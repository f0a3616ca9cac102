// Stand-in for a mail service: parse-server's email adapter that appends each mail
// (to, subject, text with the link) as one JSON line to run/mail.jsonl.
const fs = require('fs');
const path = require('path');

const file = path.join(__dirname, 'run', 'mail.jsonl');

module.exports = {
  sendMail({ to, subject, text }) {
    fs.appendFileSync(file, JSON.stringify({ to, subject, text }) + '\n');
    return Promise.resolve();
  },
};
