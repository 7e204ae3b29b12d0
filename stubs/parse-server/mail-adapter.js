// Stand-in for an outgoing mail service: appends each mail as a JSON line to options.file.
const fs = require('fs');

module.exports = (options) => {
  const write = (mail) => fs.appendFileSync(options.file, JSON.stringify(mail) + '\n');
  return {
    sendMail: (mail) => write(mail),
    sendPasswordResetEmail: ({ link, appName, user }) =>
      write({ to: user.get('email'), subject: `Password reset for ${appName}`, link }),
    sendVerificationEmail: ({ link, appName, user }) =>
      write({ to: user.get('email'), subject: `Verify your e-mail for ${appName}`, link }),
  };
};
