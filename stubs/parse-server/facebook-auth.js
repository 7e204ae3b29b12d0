// Stand-in for Facebook's token check: accepts the {id, access_token} the Facebook stand-in's session carries; calls no host.
const Parse = require('parse/node').Parse;

module.exports = {
  validateAuthData(authData) {
    if (authData && authData.id && authData.access_token) return Promise.resolve();
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.');
  },
  validateAppId() {
    return Promise.resolve();
  },
};
