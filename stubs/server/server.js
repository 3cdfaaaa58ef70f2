/*
 * Stand-in for the roulette backend, which cannot be had here: the REST API under /api/v1/ and the
 * socket.io signaling server, on 127.0.0.1, state in memory. Written from the app's calls
 * (UserService.Api, RouletteService.Api, RouletteClient.kt and NodeService).
 * Port: the PORT environment variable, default 3000.
 */
'use strict';

const http = require('http');
const querystring = require('querystring');
const crypto = require('crypto');

const TOKEN_INVALIDATED = 50;
const INVALID_FB_TOKEN = 101;
const INVALID_SETTINGS_DATA = 102;

const users = new Map();          // id -> user
const tokens = new Map();         // token -> user id, only the newest token of each user
const accounts = new Map();       // 'facebook:<token>' or 'google:<id>' -> user id
const votes = new Map();          // '<voter id>:<opponent id>' -> 'like' | 'dislike'
const reports = [];
const sockets = new Map();        // socket id -> { socket, userId, searching, opponent }
let nextUserId = 1;

function userJson(user) {
  const { id, firstName, lastName, rating, avatar, isAnonymous } = user;
  return { id, firstName, lastName, rating, avatar, isAnonymous };
}

function createUser(fields) {
  const id = nextUserId++;
  const user = Object.assign({ id, lastName: null, rating: 0, avatar: baseUrl + 'avatars/' + id + '.png', isAnonymous: false, minRating: 0 }, fields);
  users.set(user.id, user);
  return user;
}

/** A new token for the user; the one issued before stops working. */
function signIn(user) {
  for (const [token, userId] of tokens) {
    if (userId === user.id) tokens.delete(token);
  }
  const token = crypto.randomBytes(16).toString('hex');
  tokens.set(token, user.id);
  return ok({ apiToken: token, user: userJson(user) });
}

function userOf(token) {
  return users.get(tokens.get(token));
}

function fail(code, message) {
  return { status: 'error', code, message };
}

function ok(result) {
  return result === undefined ? { status: 'success', code: 0, message: '' } : { status: 'success', code: 0, message: '', result };
}

function vote(voter, opponentId, rated) {
  const opponent = users.get(Number(opponentId));
  if (!opponent) return fail(404, 'No such user');
  const key = voter.id + ':' + opponent.id;
  const weight = { like: 1, dislike: -1 };
  const before = votes.get(key);
  if (before !== rated) {
    opponent.rating += weight[rated] - (before ? weight[before] : 0);
    votes.set(key, rated);
    for (const entry of sockets.values()) {
      if (entry.userId === opponent.id) entry.socket.emit('ratingChanged', opponent.rating);
    }
  }
  return ok();
}

const routes = {
  'users/createAnonymous': () => {
    return signIn(createUser({ firstName: 'Anonymous', lastName: 'User', isAnonymous: true }));
  },
  'users/createFromFacebook': (form) => {
    if (!(form.fbAccessToken || '').trim()) return fail(INVALID_FB_TOKEN, 'Invalid Facebook token');
    const key = 'facebook:' + form.fbAccessToken;
    let user = users.get(accounts.get(key));
    if (!user) {
      user = createUser({ firstName: 'Facebook', lastName: 'User' });
      accounts.set(key, user.id);
    }
    return signIn(user);
  },
  'users/createFromGoogle': (form) => {
    const key = 'google:' + form.id;
    let user = users.get(accounts.get(key));
    if (!user) {
      user = createUser({});
      accounts.set(key, user.id);
    }
    Object.assign(user, { firstName: form.firstName || '', lastName: form.lastName || '', avatar: form.avatar || '' });
    return signIn(user);
  },
  'users/get': (form, user) => ok(userJson(user)),
  'users/saveSearchSettings': (form, user) => {
    const minRating = Number(form.minRating);
    if (!Number.isInteger(minRating) || minRating < 0) return fail(INVALID_SETTINGS_DATA, 'Invalid settings');
    user.minRating = minRating;
    return ok();
  },
  'roulette/like': (form, user) => vote(user, form.opponentId, 'like'),
  'roulette/dislike': (form, user) => vote(user, form.opponentId, 'dislike'),
  'roulette/report': (form, user) => {
    reports.push({ from: user.id, opponentId: Number(form.opponentId), reason: form.reason });
    return ok();
  },
};
const needsToken = (route) => !route.startsWith('users/create');

function handleRest(req, res) {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const route = req.url.replace(/^\/api\/v1\//, '').split('?')[0];
    const handler = req.method === 'POST' && req.url.startsWith('/api/v1/') && routes[route];
    if (!handler) {
      res.writeHead(404);
      res.end();
      return;
    }
    const user = userOf(req.headers.authorization);
    const answer = needsToken(route) && !user
      ? fail(TOKEN_INVALIDATED, 'Token is invalid')
      : handler(querystring.parse(body), user);
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(answer));
  });
}

/* Signaling */

function fits(a, b) {
  return a.userId !== b.userId && users.get(b.userId).rating >= users.get(a.userId).minRating &&
    users.get(a.userId).rating >= users.get(b.userId).minRating;
}

function rated(voterId, opponentId) {
  return votes.get(voterId + ':' + opponentId) || 'none';
}

function search(entry) {
  entry.searching = true;
  if (entry.opponent) return;
  const partner = [...sockets.values()].find((other) =>
    other !== entry && other.searching && !other.opponent && fits(entry, other));
  if (!partner) {
    // the newest known user who is not online
    const online = new Set([...sockets.values()].map((other) => other.userId));
    const offline = [...users.values()].reverse().find((user) => !online.has(user.id));
    if (offline) entry.socket.emit('showOffline', { opponent: userJson(offline), rated: rated(entry.userId, offline.id) });
    return;
  }
  entry.opponent = partner;
  partner.opponent = entry;
  console.log('paired users %d and %d', entry.userId, partner.userId);
  [[entry, partner, true], [partner, entry, false]].forEach(([self, other, isInitiator]) => {
    self.socket.emit('opponentFound', {
      opponent: userJson(users.get(other.userId)),
      opponentRouletteId: other.socket.id,
      isInitiator,
      rated: rated(self.userId, other.userId),
    });
  });
}

/** Ends the entry's pair; the opponent is told and searches again. */
function leavePair(entry) {
  const opponent = entry.opponent;
  entry.opponent = null;
  if (opponent) {
    opponent.opponent = null;
    opponent.socket.emit('opponentLeft');
    search(opponent);
  }
}

function forward(entry, event) {
  return (data) => {
    if (entry.opponent) entry.opponent.socket.emit(event, { data, opponentRouletteId: entry.socket.id });
  };
}

function handleSignaling(socket) {
  const entry = { socket, userId: null, searching: false, opponent: null };
  socket.on('init', (token) => {
    const user = userOf(token);
    if (user) {
      entry.userId = user.id;
      sockets.set(socket.id, entry);
    }
  });
  socket.on('joinRoulette', () => {
    console.log('user %s joins', entry.userId);
    if (entry.userId) search(entry);
  });
  socket.on('sendSdpOffer', forward(entry, 'receiveSdpOffer'));
  socket.on('sendSdpAnswer', forward(entry, 'receiveSdpAnswer'));
  socket.on('sendIceCandidate', forward(entry, 'receiveIceCandidate'));
  const next = () => {
    if (!entry.userId) return;
    leavePair(entry);
    search(entry);
  };
  socket.on('nextOpponent', next);
  socket.on('opponentLostConnection', next);
  socket.on('leaveRoulette', () => {
    entry.searching = false;
    leavePair(entry);
  });
  socket.on('disconnect', () => {
    console.log('user %s disconnected', entry.userId);
    sockets.delete(socket.id);
    entry.searching = false;
    leavePair(entry);
  });
}

const port = Number(process.env.PORT || 3000);
const baseUrl = 'http://127.0.0.1:' + port + '/';
const server = http.createServer(handleRest);
require('socket.io')(server).on('connection', handleSignaling);
server.listen(port, '127.0.0.1', () => console.log('Roulette server stand-in on ' + baseUrl));
