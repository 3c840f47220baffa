'use strict';
// The launcher page: every call goes through the bridge's message port.
const $ = (id) => document.getElementById(id);
let port = null;
let nextId = 1;
const waiting = new Map();
let caps = [];
let settings = {};
let job = 0;

const MESSAGES = {
  'disc.problem.noPicker': () => 'This phone has no app to choose a file with.',
  'disc.problem.openFailed': (p) => `The file can't be opened (${p.detail}).`,
  'disc.problem.copyFailed': (p) => `The copy failed (${p.detail}).`,
  'disc.problem.noRoom': (p) => `There is not enough room: ${p.need} more is needed, ${p.free} is free.`,
  'disc.problem.outOfSpace': () => 'The phone ran out of space during the copy.',
  'footer.checkFailed': (p) => `The update check failed (this is version ${p.version}).`,
};
const SETTING_CAPS = { launcher: 'direct-start', tilt: 'touch-settings', vibrate: 'touch-settings' };

/** A coded message {code, params} or a plain sentence, as words. */
function say(message) {
  if (message && typeof message === 'object' && message.code) {
    const text = MESSAGES[message.code];
    return text ? text(message.params || {}) : message.code;
  }
  return String(message);
}

function call(name, args) {
  return new Promise((resolve, reject) => {
    const id = nextId++;
    waiting.set(id, { resolve, reject });
    port.postMessage(JSON.stringify({ id, call: name, args: args || {} }));
  });
}

/** A button that sends one call at a time, disabled while its call waits. */
function button(id, run) {
  $(id).addEventListener('click', async () => {
    $(id).disabled = true;
    try { await run(); } finally { $(id).disabled = false; }
  });
}

function show(id, text, error) {
  $(id).textContent = text;
  $(id).className = error ? 'error' : '';
}

function note(text, actionLabel, action) {
  const box = document.createElement('div');
  box.className = 'note';
  box.textContent = text + ' ';
  if (actionLabel) {
    const b = document.createElement('button');
    b.textContent = actionLabel;
    b.addEventListener('click', () => { box.remove(); action(); });
    box.appendChild(b);
  }
  $('notes').appendChild(box);
}

async function snapshot() {
  const s = await call('snapshot');
  caps = s.caps;
  settings = s.settings;
  document.querySelectorAll('[data-cap]').forEach((e) => { e.hidden = !caps.includes(e.dataset.cap); });
  $('version').textContent = 'Version ' + s.version;
  $('disc').textContent = settings.iso
    ? `${settings.iso} (${gb(s.disc_size)}), ${gb(s.free_space)} free`
    : `No disc image is chosen. ${gb(s.free_space)} free.`;
  show('disc-problem', s.disc_problem || '', true);
  if (s.last_exit) note(`The last run ended badly: ${s.last_exit.why}`, 'Share log', () => call('share_log'));
  if (s.start_note === 'performance') note('Lower settings were chosen for this phone, so the game runs smoothly.');
  if (s.reopen === 'touch-editor') note('Back from the touch layout editor.', 'Edit again', () => call('play', { edit_touch_layout: true }));
  return s;
}

function gb(bytes) { return (bytes / 1073741824).toFixed(1) + ' GB'; }

async function buildSettings() {
  const schema = await call('settings_schema');
  const form = $('settings');
  form.textContent = '';
  for (const s of schema) {
    if (SETTING_CAPS[s.key] && !caps.includes(SETTING_CAPS[s.key])) continue;
    const value = settings[s.key] !== undefined ? String(settings[s.key]) : s.default;
    const label = document.createElement('label');
    label.textContent = s.label + ' ';
    let input;
    if (s.type === 'bool') {
      input = document.createElement('input');
      input.type = 'checkbox';
      input.checked = value === '1';
    } else if (s.type === 'choice') {
      input = document.createElement('select');
      for (const o of s.options) input.add(new Option(o, o, false, o === value));
    } else {
      input = document.createElement('input');
      input.value = value;
    }
    input.addEventListener('change', () => save(s.key, input.type === 'checkbox' ? (input.checked ? '1' : '0') : input.value));
    label.appendChild(input);
    if (s.key === 'rider') {
      const preview = document.createElement('span');
      preview.className = 'muted';
      input.addEventListener('input', async () => { preview.textContent = ' ' + await call('rider_name', { text: input.value }); });
      label.appendChild(preview);
    }
    form.appendChild(label);
  }
}

async function save(key, value) {
  try { await call('save_setting', { key, value }); show('settings-error', ''); }
  catch (error) { show('settings-error', say(error), true); }
}

async function startImport(request) {
  $('retry').hidden = true;
  $('delete').hidden = true;
  try {
    const started = await request();
    if (started === null) { show('import', request === pickDisc ? 'Cancelled.' : 'Nothing to try again.'); return; }
    job = started.job;
    show('import', 'Starting…');
  } catch (error) {
    show('import', say(error), true);
    $('retry').hidden = false;
  }
}
const pickDisc = () => call('pick_disc');

function importEvent(e) {
  if (e.job !== job) return;
  if (e.stage === 'checking') show('import', 'Checking the disc image…');
  else if (e.stage === 'copying') show('import', `Copying: ${gb(e.done)} of ${gb(e.total)}`);
  else if (e.stage === 'problem') { show('import', say(e.problem), true); $('retry').hidden = false; }
  else if (e.stage === 'done') {
    show('import', `Done: ${gb(e.size)} copied.`);
    $('delete').hidden = !e.deletable;
    snapshot();
  }
}

window.addEventListener('message', (m) => {
  if (m.data !== 'dhd-bridge' || port) return;
  port = m.ports[0];
  port.onmessage = (e) => {
    const msg = JSON.parse(e.data);
    if (msg.event === 'disc-import') importEvent(msg.payload);
    else if (msg.event === 'resumed') snapshot();
    else if (waiting.has(msg.id)) {
      const w = waiting.get(msg.id);
      waiting.delete(msg.id);
      if (msg.ok) w.resolve(msg.value); else w.reject(msg.error);
    }
  };
  snapshot().then(buildSettings).catch((error) => show('version', say(error), true));
});

button('play', () => call('play').catch((e) => show('play-error', say(e), true)));
button('edit', () => call('play', { edit_touch_layout: true }).catch((e) => show('play-error', say(e), true)));
button('pick', () => startImport(pickDisc));
button('retry', () => startImport(() => call('retry_import')));
button('delete', async () => {
  const gone = await call('delete_original', { job });
  show('import', gone ? 'The original was deleted.' : "The original couldn't be deleted.", !gone);
  $('delete').hidden = true;
});
button('check', async () => {
  try {
    const disc = await call('check_disc');
    show('check-result', disc.usa ? 'This disc is ready for online play.' : 'This disc is from another region: online play needs the USA disc.');
  } catch (error) { show('check-result', say(error), true); }
});
button('share', () => call('share_log'));
button('licences', async () => {
  $('licence-text').textContent = await call('licences');
  $('licence-text').hidden = false;
});
button('update', async () => {
  const out = $('update-result');
  out.textContent = '';
  try {
    const u = await call('check_update');
    if (!u.newer) { show('update-result', `Version ${u.release.version} is the newest.`); return; }
    show('update-result', `Version ${u.release.version} is out. `);
    const open = document.createElement('button');
    open.textContent = 'Open its page';
    open.addEventListener('click', () => call('open_link', { url: u.release.page }).catch((e) => show('update-result', say(e), true)));
    out.appendChild(open);
  } catch (error) { show('update-result', say(error), true); }
});
