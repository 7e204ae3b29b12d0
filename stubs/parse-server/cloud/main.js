// Cloud code of the app's backend: getRanking({userId}) = 1 + the number of users with a higher mileage.
Parse.Cloud.define('getRanking', async (request) => {
  const user = await new Parse.Query(Parse.User).get(request.params.userId, { useMasterKey: true });
  const higher = await new Parse.Query(Parse.User)
    .greaterThan('mileage', user.get('mileage') || 0)
    .count({ useMasterKey: true });
  return 1 + higher;
});
