// Mail adapter for parse-server (config.json "emailAdapter"): no mail leaves the machine; each
// mail, e.g. the link of a password reset, is appended as one JSON line to logs/mail.log.
const fs = require('fs');
const path = require('path');

module.exports = () => ({
  sendMail: mail => fs.promises.appendFile(path.join(__dirname, 'logs', 'mail.log'), JSON.stringify(mail) + '\n'),
});
