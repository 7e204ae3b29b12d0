// Stand-in for the app's hosted Parse backend: parse-server mounted at /parse on 127.0.0.1 (started by backend.sh).
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FileSystemAdapter = require('@parse/fs-files-adapter');

const port = process.env.PARSE_PORT || 1337;
const serverURL = `http://127.0.0.1:${port}/parse`;
const options = {
  appId: 'rocketskates',
  masterKey: 'rocketskates-master',
  appName: 'RocketSkates',
  databaseURI: `postgres://rocketskates:rocketskates@127.0.0.1:5432/${process.env.PARSE_DB || 'rocketskates'}`,
  serverURL,
  publicServerURL: serverURL,
  cloud: path.join(__dirname, 'cloud/main.js'),
  filesAdapter: new FileSystemAdapter(), // stores under ./files
  fileUpload: { enableForAuthenticatedUser: true },
  allowClientClassCreation: true,
  // The app was written against Parse.com: it ranks users with ParseUser.getQuery() and masks e-mails itself.
  enforcePrivateUsers: false,
  protectedFields: { _User: { '*': [] } },
  auth: { facebook: { module: path.join(__dirname, 'facebook-auth.js') } },
  emailAdapter: { module: path.join(__dirname, 'mail-adapter.js'),
    options: { file: process.env.MAIL_FILE || path.join(__dirname, 'mails.jsonl') } },
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
};
const server = new ParseServer(options);
options.protectedFields._User['*'] = []; // the constructor adds its default 'email' to the list given

server.start().then(() => {
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => console.log(`parse-server at ${serverURL}`));
});
