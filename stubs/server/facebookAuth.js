// Stand-in for Facebook's token check: parse-server auth adapter for `facebook` that accepts
// the Facebook stand-in's tokens, authData {id, access_token} with access_token 'fb-standin-' + id.
const Parse = require('parse/node').Parse;

module.exports = {
  validateAuthData(authData) {
    if (authData && authData.id && authData.access_token === 'fb-standin-' + authData.id) {
      return Promise.resolve();
    }
    return Promise.reject(new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.'));
  },
  validateAppId() {
    return Promise.resolve();
  },
};
