// Stand-in for the family server (not the real one): in-memory state seeded from seed.json, for development and tests on this machine.
'use strict';
const http = require('http');
const crypto = require('crypto');
const zlib = require('zlib');
const fs = require('fs');
const path = require('path');
const { Server } = require('socket.io');

// ---- time helpers (local time, ISO-8601 with offset) ----
const MIN = 60 * 1000;
const pad = (n) => String(Math.floor(Math.abs(n))).padStart(2, '0');
const dateStr = (d) => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`;
function iso(ms) {
    const d = new Date(ms);
    const off = -d.getTimezoneOffset();
    return `${dateStr(d)}T${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}` +
        `${off < 0 ? '-' : '+'}${pad(off / 60)}:${pad(off % 60)}`;
}
const today = () => dateStr(new Date());
const daysAgo = (n) => { const d = new Date(); return dateStr(new Date(d.getFullYear(), d.getMonth(), d.getDate() - n)); };
const dayOf = (ms) => dateStr(new Date(ms));

// ---- errors and validation ----
function fail(status, error) { throw Object.assign(new Error(error), { status }); }
const isInt = (v, lo, hi) => Number.isInteger(v) && v >= lo && v <= hi;
const optStr = (v) => (typeof v === 'string' && v.trim() ? v.trim() : null);

// ---- a tiny valid PNG (8x8, one colour) for the seeded photos ----
function crc32(buf) {
    let c = ~0;
    for (const b of buf) { c ^= b; for (let k = 0; k < 8; k++) c = (c >>> 1) ^ (0xedb88320 & -(c & 1)); }
    return (~c) >>> 0;
}
function tinyPng(r, g, b) {
    const chunk = (type, data) => {
        const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
        const td = Buffer.concat([Buffer.from(type), data]);
        const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(td));
        return Buffer.concat([len, td, crc]);
    };
    const size = 8;
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4); ihdr[8] = 8; ihdr[9] = 2; // 8-bit RGB
    const row = Buffer.concat([Buffer.from([0]), Buffer.from(Array(size).fill([r, g, b]).flat())]);
    return Buffer.concat([
        Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
        chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))), chunk('IEND', Buffer.alloc(0)),
    ]);
}
const imageType = (buf) => (buf[0] === 0xff && buf[1] === 0xd8 ? 'image/jpeg' : buf[0] === 0x89 && buf[1] === 0x50 ? 'image/png' : 'application/octet-stream');

// ---- state ----
const users = new Map(); // uid -> {uid, username, displayName, role, salt, hash}
const tokens = new Map(); // token -> uid
const children = new Map(); // uid -> child record (see seedState)
const messages = [];
const submissions = [];
const inviteCodes = new Map(); // code -> {parentUid, expiresAt}
let releases = {};
let systemAppNames = {};
let nextUserId = 1, nextAdjustmentId = 1, nextMessageId = 1, nextSubmissionId = 1;
let io = null;

function hashPassword(password, salt) { return crypto.scryptSync(password, salt, 32).toString('hex'); }
function addUser(uid, username, password, displayName, role) {
    const salt = crypto.randomBytes(8).toString('hex');
    const user = { uid, username, displayName, role, salt, hash: hashPassword(password, salt) };
    users.set(uid, user);
    return user;
}
const userDto = (u) => ({ uid: u.uid, username: u.username, displayName: u.displayName, role: u.role });
const findByUsername = (name) => [...users.values()].find((u) => u.username === name);

function seedState(seed) {
    const now = Date.now();
    const p = seed.parent;
    addUser(p.uid, p.username, p.password, p.displayName, 'parent');
    for (const c of seed.children) {
        addUser(c.uid, c.username, c.password, c.displayName, 'child');
        const usage = {};
        for (const u of c.usage) usage[daysAgo(u.daysAgo)] = { apps: u.apps, system: u.system || {}, slots: u.slots };
        children.set(c.uid, {
            uid: c.uid, parentUid: p.uid, displayName: c.displayName, online: c.online,
            guardReleased: c.guardReleased, appVersionCode: c.appVersionCode,
            apps: c.apps.map((a) => ({ ...a })), policy: JSON.parse(JSON.stringify(c.policy)),
            pause: { paused: false, until: null, note: null }, usage, adjustments: [], lastAdjust: new Map(),
        });
    }
    for (const m of seed.messages) {
        const at = now - m.minutesAgo * MIN;
        messages.push({ id: nextMessageId++, fromUid: m.from, fromRole: users.get(m.from).role, toUid: m.to, body: m.body,
            createdAt: iso(at), readAt: m.read ? iso(at + MIN) : null });
    }
    const colours = [[230, 80, 60], [60, 120, 200], [80, 170, 90]];
    for (const s of seed.englishSubmissions) {
        const id = nextSubmissionId++;
        submissions.push({ submissionId: id, childUid: s.childUid, unitId: s.unitId, unitTitle: s.unitTitle, itemCount: s.itemCount,
            status: s.status, rewardMinutes: s.rewardMinutes, note: s.note, createdAt: iso(now - s.minutesAgo * MIN),
            reviewedAt: s.reviewedMinutesAgo == null ? null : iso(now - s.reviewedMinutesAgo * MIN),
            photo: s.photo ? tinyPng(...colours[id % colours.length]) : null });
    }
    releases = seed.releases;
    systemAppNames = seed.systemAppNames || {};
}

function emitTo(uids, event, payload) {
    if (!io) return;
    for (const uid of new Set(uids)) io.to(`user:${uid}`).emit(event, payload);
}

// ---- derived views ----
const todayAdjustments = (child) => child.adjustments.filter((a) => !a.cancelled && dayOf(a.at) === today());
function summary(child) {
    let bonusMinutes = 0, penaltyMinutes = 0;
    for (const a of todayAdjustments(child)) a.type === 'bonus' ? (bonusMinutes += a.minutes) : (penaltyMinutes += a.minutes);
    return { bonusMinutes, penaltyMinutes, netMinutes: bonusMinutes - penaltyMinutes };
}
const sumValues = (o) => Object.values(o || {}).reduce((s, v) => s + v, 0);
const todayUsed = (child) => sumValues((child.usage[today()] || {}).apps);
function childCard(child) {
    const s = summary(child);
    const limit = Math.max(0, child.policy.totalLimitMinutes + s.netMinutes);
    const used = todayUsed(child);
    return { uid: child.uid, displayName: child.displayName, todayUsedMinutes: used, todayLimitMinutes: limit,
        todayRemainingMinutes: Math.max(0, limit - used), online: child.online, guardReleased: child.guardReleased,
        appVersionCode: child.appVersionCode };
}
function pauseState(child) {
    const p = child.pause;
    if (p.paused && p.until !== null && p.until <= Date.now()) Object.assign(p, { paused: false, until: null, note: null });
    if (!p.paused) return { paused: false, pausedUntil: null, pauseRemainingSeconds: 0, pauseNote: null };
    return { paused: true, pausedUntil: p.until === null ? null : iso(p.until),
        pauseRemainingSeconds: p.until === null ? -1 : Math.ceil((p.until - Date.now()) / 1000), pauseNote: p.note };
}
const policyDto = (child) => ({ childUid: child.uid, ...child.policy, pause: pauseState(child) });
const adjustmentDto = (a) => ({ id: a.id, type: a.type, minutes: a.minutes, createdAt: iso(a.at) });
const messageDto = (m) => ({ ...m });
const submissionDto = (s) => {
    const { photo, ...rest } = s;
    return { ...rest, hasPhoto: !!photo };
};

// ---- access ----
function requireParent(ctx) { if (ctx.user.role !== 'parent') fail(403, '只有家长可以进行这个操作'); }
function ownChild(ctx, uid) {
    const child = children.get(uid);
    if (!child) fail(404, '找不到这个孩子');
    if (child.parentUid !== ctx.user.uid && child.uid !== ctx.user.uid) fail(403, '无权查看这个孩子');
    return child;
}
function parentChild(ctx) { requireParent(ctx); return ownChild(ctx, ctx.params[0]); }

// ---- policy validation: returns the cleaned value or fails ----
function cleanRanges(list, withSubLimit, prefix) {
    if (!Array.isArray(list)) fail(400, '时间段设置不正确');
    return list.map((r, i) => {
        if (!r || !isInt(r.dayOfWeek, 1, 7) || !isInt(r.startMinuteOfDay, 0, 1440) || !isInt(r.endMinuteOfDay, 0, 1440) ||
            r.startMinuteOfDay === r.endMinuteOfDay) fail(400, '时间段设置不正确');
        const out = { id: optStr(r.id) || `${prefix}_${Date.now()}_${i}`, dayOfWeek: r.dayOfWeek,
            startMinuteOfDay: r.startMinuteOfDay, endMinuteOfDay: r.endMinuteOfDay };
        if (withSubLimit) {
            const sub = r.subLimitMinutes ?? 0;
            if (!isInt(sub, 0, 1440)) fail(400, '时间段限额需在 0 到 1440 分钟之间');
            Object.assign(out, { subLimitMinutes: sub, hasSubLimit: !!r.hasSubLimit });
        }
        return out;
    });
}
function cleanRules(rules) {
    if (!rules || typeof rules !== 'object' || Array.isArray(rules)) fail(400, '应用规则格式不正确');
    const out = {};
    for (const [pkg, list] of Object.entries(rules)) {
        if (!Array.isArray(list)) fail(400, '应用规则格式不正确');
        out[pkg] = list.map((r) => {
            if (!r || !Array.isArray(r.daysOfWeek) || !r.daysOfWeek.every((d) => isInt(d, 1, 7)) || !isInt(r.limitMinutes, 0, 1440)) {
                fail(400, '应用规则格式不正确');
            }
            return { daysOfWeek: [...new Set(r.daysOfWeek)].sort((x, y) => x - y), limitMinutes: r.limitMinutes };
        });
    }
    return out;
}

// ---- handlers ----
function issueToken(user) {
    const token = crypto.randomBytes(24).toString('hex');
    tokens.set(token, user.uid);
    return { token, user: userDto(user) };
}

function register({ body }) {
    const username = optStr(body.username);
    if (!username || username.length < 3 || username.length > 32) fail(400, '用户名需为 3 到 32 个字符');
    if (typeof body.password !== 'string' || body.password.length < 6) fail(400, '密码至少 6 位');
    if (body.role !== 'parent' && body.role !== 'child') fail(400, '角色只能是家长或孩子');
    if (findByUsername(username)) fail(409, '用户名已被占用');
    const displayName = optStr(body.displayName) || username;
    return issueToken(addUser(`u${nextUserId++}`, username, body.password, displayName, body.role));
}

function login({ body }) {
    const user = findByUsername(optStr(body.username) || '');
    if (!user || typeof body.password !== 'string' || hashPassword(body.password, user.salt) !== user.hash) {
        fail(401, '用户名或密码错误');
    }
    return issueToken(user);
}

function listChildren(ctx) {
    requireParent(ctx);
    return { children: [...children.values()].filter((c) => c.parentUid === ctx.user.uid).map(childCard) };
}

function invite(ctx) {
    requireParent(ctx);
    const alphabet = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789'; // no 0/O/1/I: codes are typed by hand
    let code;
    do code = Array.from(crypto.randomBytes(6), (b) => alphabet[b % alphabet.length]).join('');
    while (inviteCodes.has(code));
    const expiresAt = Date.now() + 30 * MIN;
    inviteCodes.set(code, { parentUid: ctx.user.uid, expiresAt });
    return { code, expiresAt: iso(expiresAt) };
}

function policyChanged(child) { emitTo([child.parentUid, child.uid], 'policy_updated', { childUid: child.uid }); }

function updatePolicy(ctx) {
    const child = parentChild(ctx);
    const b = ctx.body;
    const next = {};
    if (b.totalLimitMinutes != null) {
        if (!isInt(b.totalLimitMinutes, 0, 1440)) fail(400, '每日总时长需在 0 到 1440 分钟之间');
        next.totalLimitMinutes = b.totalLimitMinutes;
    }
    if (b.timeSlots != null) next.timeSlots = cleanRanges(b.timeSlots, true, 'slot');
    if (b.downtime != null) next.downtime = cleanRanges(b.downtime, false, 'down');
    if (b.appLimitRules != null) next.appLimitRules = cleanRules(b.appLimitRules);
    Object.assign(child.policy, next); // validated as a whole first, so a bad field changes nothing
    policyChanged(child);
    return policyDto(child);
}

function childApps(ctx) {
    const child = parentChild(ctx);
    const used = (child.usage[today()] || {}).apps || {};
    return { apps: child.apps.map((a) => ({ packageName: a.packageName, appName: a.appName, todayMinutes: used[a.packageName] || 0,
        limitMinutes: a.limitMinutes ?? null, listAction: a.listAction || 'none' })) };
}

function appLimit(ctx) {
    const child = parentChild(ctx);
    const { packageName, limitMinutes, listAction } = ctx.body;
    const app = child.apps.find((a) => a.packageName === packageName);
    if (!app) fail(404, '孩子的设备上没有这个应用');
    if (limitMinutes != null && !isInt(limitMinutes, 0, 1440)) fail(400, '应用限时需在 0 到 1440 分钟之间');
    if (listAction != null && !['none', 'whitelist', 'blacklist'].includes(listAction)) fail(400, '名单设置不正确');
    app.limitMinutes = limitMinutes ?? null;
    if (listAction != null) app.listAction = listAction;
    policyChanged(child);
    return { message: `已更新${app.appName}的限制` };
}

function adjustments(ctx) {
    const child = parentChild(ctx);
    return { adjustments: todayAdjustments(child).map(adjustmentDto), summary: summary(child) };
}

function recordAdjustment(child, type, minutes) {
    const a = { id: nextAdjustmentId++, type, minutes, at: Date.now(), cancelled: false };
    child.adjustments.push(a);
    return a;
}

function adjustTime(ctx) {
    const child = parentChild(ctx);
    const { addBonusMinutes: bonus, addPenaltyMinutes: penalty } = ctx.body;
    if ((bonus == null) === (penalty == null)) fail(400, '请在加时和减时中选择一项');
    const type = bonus != null ? 'bonus' : 'penalty';
    const minutes = bonus ?? penalty;
    if (!isInt(minutes, 1, 240)) fail(400, '调整的分钟数需在 1 到 240 之间');
    // A double tap or a retried request must not add the time twice.
    const key = `${type}:${minutes}`;
    const last = child.lastAdjust.get(key);
    if (last !== undefined && Date.now() - last < 10 * 1000) {
        return { duplicated: true, message: '10 秒内已提交过同样的调整，本次未生效', bonusMinutesAdded: 0, penaltyMinutesAdded: 0 };
    }
    child.lastAdjust.set(key, Date.now());
    recordAdjustment(child, type, minutes);
    policyChanged(child);
    return { duplicated: false, message: `已为${child.displayName}${type === 'bonus' ? '增加' : '扣除'} ${minutes} 分钟`,
        bonusMinutesAdded: type === 'bonus' ? minutes : 0, penaltyMinutesAdded: type === 'penalty' ? minutes : 0 };
}

function cancelAdjustment(ctx) {
    const child = parentChild(ctx);
    const a = child.adjustments.find((x) => String(x.id) === ctx.params[1] && !x.cancelled);
    if (!a) fail(404, '找不到这条调整记录');
    a.cancelled = true;
    policyChanged(child);
    return { message: '已撤销这条调整' };
}

function clearToday(ctx) {
    const child = parentChild(ctx);
    const list = todayAdjustments(child);
    for (const a of list) a.cancelled = true;
    policyChanged(child);
    return { message: list.length ? `已清除今天的 ${list.length} 条调整` : '今天没有需要清除的调整' };
}

function setGuard(released) {
    return (ctx) => {
        const child = parentChild(ctx);
        child.guardReleased = released;
        policyChanged(child);
        return { message: released ? `已解除${child.displayName}的守护` : `已恢复${child.displayName}的守护` };
    };
}

function usage(ctx) {
    const child = parentChild(ctx);
    const from = ctx.query.get('from') || daysAgo(6);
    const to = ctx.query.get('to') || today();
    const re = /^\d{4}-\d{2}-\d{2}$/;
    if (!re.test(from) || !re.test(to) || isNaN(Date.parse(from)) || isNaN(Date.parse(to))) fail(400, '日期格式应为 yyyy-MM-dd');
    if (from > to) fail(400, '开始日期不能晚于结束日期');
    const [y, m, d] = from.split('-').map(Number);
    const days = [], appTotals = {}, systemTotals = {};
    for (let i = 0; ; i++) {
        const date = dateStr(new Date(y, m - 1, d + i));
        if (date > to) break;
        if (i > 366) fail(400, '一次最多查询一年的数据');
        const u = child.usage[date];
        if (!u) { days.push({ date, totalMinutes: 0, slots: [] }); continue; }
        for (const [k, v] of Object.entries(u.apps)) appTotals[k] = (appTotals[k] || 0) + v;
        for (const [k, v] of Object.entries(u.system)) systemTotals[k] = (systemTotals[k] || 0) + v;
        days.push({ date, totalMinutes: sumValues(u.apps), slots: u.slots.map(([start, min]) =>
            `${start}-${pad(Number(start.slice(0, 2)) + 1)}:${start.slice(3)} ${min} 分钟`) });
    }
    const ranking = (totals, nameOf) => Object.entries(totals).filter(([, v]) => v > 0)
        .map(([packageName, minutes]) => ({ packageName, name: nameOf(packageName) || packageName, minutes }))
        .sort((a, b) => b.minutes - a.minutes);
    return { days,
        appRanking: ranking(appTotals, (p) => (child.apps.find((a) => a.packageName === p) || {}).appName),
        systemRanking: ranking(systemTotals, (p) => systemAppNames[p]) };
}

function pauseChanged(child) {
    const state = pauseState(child);
    emitTo([child.parentUid, child.uid], 'pause_changed', { ...state, childUid: child.uid });
    return state;
}

function pause(ctx) {
    const child = parentChild(ctx);
    const { minutes, note } = ctx.body;
    if (minutes != null && !isInt(minutes, 1, 1440)) fail(400, '暂停时长需在 1 到 1440 分钟之间');
    if (note != null && (typeof note !== 'string' || note.length > 100)) fail(400, '备注不能超过 100 个字');
    child.pause = { paused: true, until: minutes == null ? null : Date.now() + minutes * MIN, note: optStr(note) };
    return pauseChanged(child);
}

function resumePause(ctx) {
    const child = parentChild(ctx);
    child.pause = { paused: false, until: null, note: null };
    return pauseChanged(child);
}

// The other side of a conversation: a child talks only to its parent, a parent only to its own children.
function peerOf(ctx, peerUid) {
    const me = ctx.user;
    if (me.role === 'child') {
        const parentUid = (children.get(me.uid) || {}).parentUid;
        if (!parentUid) fail(403, '还没有绑定家长');
        if (peerUid && peerUid !== parentUid) fail(403, '只能和家长互发消息');
        return parentUid;
    }
    if (!peerUid) return null;
    ownChild(ctx, peerUid);
    return peerUid;
}
const between = (a, b) => (m) => (m.fromUid === a && (!b || m.toUid === b)) || (m.toUid === a && (!b || m.fromUid === b));

function listMessages(ctx) {
    const q = ctx.query;
    const peer = peerOf(ctx, q.get('peerUid'));
    const limit = Math.min(Math.max(parseInt(q.get('limit'), 10) || 50, 1), 200);
    const sinceId = parseInt(q.get('sinceId'), 10) || 0;
    const mine = messages.filter(between(ctx.user.uid, peer));
    const picked = q.get('latest') === 'true' ? mine.slice(-limit) : mine.filter((m) => m.id > sinceId).slice(0, limit);
    return { messages: picked.map(messageDto) };
}

function sendMessage(ctx) {
    const { toUid, body } = ctx.body;
    if (ctx.user.role === 'parent' && !toUid) fail(400, '请选择收信人');
    const to = peerOf(ctx, toUid);
    const text = typeof body === 'string' ? body.trim() : '';
    if (!text) fail(400, '消息不能为空');
    if (text.length > 500) fail(400, '消息不能超过 500 个字');
    const m = { id: nextMessageId++, fromUid: ctx.user.uid, fromRole: ctx.user.role, toUid: to, body: text,
        createdAt: iso(Date.now()), readAt: null };
    messages.push(m);
    emitTo([m.fromUid, m.toUid], 'message', messageDto(m));
    return messageDto(m);
}

function markRead(ctx) {
    const { lastId, peerUid } = ctx.body;
    if (!Number.isInteger(lastId) || lastId < 0) fail(400, 'lastId 不正确');
    const peer = peerOf(ctx, peerUid);
    const now = iso(Date.now());
    let count = 0;
    for (const m of messages) {
        if (m.toUid === ctx.user.uid && (!peer || m.fromUid === peer) && m.id <= lastId && !m.readAt) { m.readAt = now; count++; }
    }
    return { message: `已读 ${count} 条消息` };
}

function ownSubmission(ctx) {
    const s = submissions.find((x) => String(x.submissionId) === ctx.params[0]);
    if (!s) fail(404, '找不到这条提交');
    ownChild(ctx, s.childUid);
    return s;
}

function listSubmissions(ctx) {
    const q = ctx.query;
    const childUid = q.get('childUid');
    if (!childUid) fail(400, '请指定孩子');
    ownChild(ctx, childUid);
    const status = q.get('status') || 'all';
    if (status !== 'pending' && status !== 'all') fail(400, 'status 只能是 pending 或 all');
    const limit = Math.min(Math.max(parseInt(q.get('limit'), 10) || 20, 1), 100);
    const list = submissions.filter((s) => s.childUid === childUid && (status === 'all' || s.status === 'pending'))
        .sort((a, b) => b.submissionId - a.submissionId).slice(0, limit);
    return { submissions: list.map(submissionDto) };
}

function submissionPhoto(ctx) {
    const s = ownSubmission(ctx);
    if (!s.photo) fail(404, '这条提交没有照片');
    return { raw: s.photo, type: imageType(s.photo) };
}

function review(ctx) {
    requireParent(ctx);
    const s = ownSubmission(ctx);
    const { approved, rewardMinutes, note } = ctx.body;
    if (typeof approved !== 'boolean') fail(400, '请选择通过或退回');
    if (approved && !isInt(rewardMinutes ?? 0, 0, 240)) fail(400, '奖励分钟数需在 0 到 240 之间');
    if (s.status !== 'pending') fail(409, '这条提交已经审核过了');
    const child = children.get(s.childUid);
    Object.assign(s, { status: approved ? 'approved' : 'rejected', rewardMinutes: approved ? rewardMinutes ?? 0 : null,
        note: optStr(note), reviewedAt: iso(Date.now()) });
    if (approved && s.rewardMinutes > 0) {
        recordAdjustment(child, 'bonus', s.rewardMinutes);
        policyChanged(child);
    }
    return submissionDto(s);
}

function submit(ctx) {
    if (ctx.user.role !== 'child') fail(403, '只有孩子可以提交作业');
    const child = children.get(ctx.user.uid);
    if (!child) fail(403, '还没有绑定家长');
    const { unitId, unitTitle, itemCount, photoBase64 } = ctx.body;
    if (!optStr(unitId)) fail(400, '缺少单元编号');
    if (!isInt(itemCount, 0, 1000)) fail(400, '背诵条数不正确');
    let photo = null;
    if (optStr(photoBase64)) {
        photo = Buffer.from(photoBase64.replace(/^data:[^,]*,/, ''), 'base64');
        if (photo.length < 8) fail(400, '照片数据无效');
    }
    const s = { submissionId: nextSubmissionId++, childUid: child.uid, unitId: unitId.trim(), unitTitle: optStr(unitTitle) || unitId.trim(),
        itemCount, status: 'pending', rewardMinutes: null, note: null, createdAt: iso(Date.now()), reviewedAt: null, photo };
    submissions.push(s);
    emitTo([child.parentUid], 'notification', { type: 'english_submission', submissionId: s.submissionId, childUid: child.uid,
        payload: { childName: child.displayName, unitTitle: s.unitTitle, itemCount: s.itemCount } });
    return submissionDto(s);
}

function releaseOf(app) {
    const r = releases[app];
    if (!r) fail(404, '没有这个应用的安装包');
    return r;
}

function latest(ctx) {
    const app = ctx.query.get('app');
    if (app !== 'parent' && app !== 'child') fail(400, 'app 只能是 parent 或 child');
    const r = releaseOf(app);
    return { app, versionCode: r.versionCode, versionName: r.versionName, changelog: r.changelog,
        downloadUrl: `/api/app/download/${app}`, size: r.size };
}

// Deterministic bytes (a hash chain seeded by app and version), so a download can be checked by size and content.
function packageBytes(app, r) {
    const parts = [];
    let block = crypto.createHash('sha256').update(`${app}-${r.versionCode}`).digest();
    for (let n = 0; n < r.size; n += block.length) {
        parts.push(block);
        block = crypto.createHash('sha256').update(block).digest();
    }
    return Buffer.concat(parts).subarray(0, r.size);
}

function download(ctx) {
    const app = ctx.params[0];
    return { raw: packageBytes(app, releaseOf(app)), type: 'application/vnd.android.package-archive' };
}

// ---- router ----
const C = '/api/parent/children/([^/]+)';
const routes = [
    ['POST', '/api/auth/register', register, true],
    ['POST', '/api/auth/login', login, true],
    ['GET', '/api/parent/children', listChildren],
    ['POST', '/api/parent/invite', invite],
    ['GET', `${C}/policy`, (ctx) => policyDto(parentChild(ctx))],
    ['PUT', `${C}/policy`, updatePolicy],
    ['GET', `${C}/apps`, childApps],
    ['PUT', `${C}/app-limit`, appLimit],
    ['GET', `${C}/adjustments`, adjustments],
    ['POST', `${C}/adjust-time`, adjustTime],
    ['POST', `${C}/adjustments/clear-today`, clearToday],
    ['DELETE', `${C}/adjustments/([^/]+)`, cancelAdjustment],
    ['POST', `${C}/release`, setGuard(true)],
    ['POST', `${C}/resume-guard`, setGuard(false)],
    ['GET', `${C}/usage`, usage],
    ['POST', `${C}/pause`, pause],
    ['POST', `${C}/pause/resume`, resumePause],
    ['GET', '/api/messages', listMessages],
    ['POST', '/api/messages', sendMessage],
    ['POST', '/api/messages/read', markRead],
    ['GET', '/api/english/submissions', listSubmissions],
    ['POST', '/api/english/submissions', submit],
    ['GET', '/api/english/submissions/([^/]+)/photo', submissionPhoto],
    ['POST', '/api/english/submissions/([^/]+)/review', review],
    ['GET', '/api/app/latest', latest],
    ['GET', '/api/app/download/([^/]+)', download],
].map(([method, pattern, handler, open]) => ({ method, re: new RegExp(`^${pattern}$`), handler, open }));

function userOfToken(token) {
    const uid = token && tokens.get(token);
    return uid ? users.get(uid) : null;
}

function readBody(req) {
    return new Promise((resolve, reject) => {
        const chunks = [];
        let size = 0;
        req.on('data', (c) => {
            size += c.length;
            if (size > 20 * 1024 * 1024) { reject(Object.assign(new Error('请求内容太大'), { status: 413 })); req.destroy(); } else chunks.push(c);
        });
        req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
        req.on('error', reject);
    });
}

function send(res, status, body, type = 'application/json; charset=utf-8') {
    const buf = Buffer.isBuffer(body) ? body : Buffer.from(JSON.stringify(body));
    res.writeHead(status, { 'Content-Type': type, 'Content-Length': buf.length });
    res.end(buf);
}

async function handle(req, res) {
    try {
        const url = new URL(req.url, 'http://127.0.0.1');
        const hit = routes.filter((r) => r.method === req.method).map((r) => ({ r, m: r.re.exec(url.pathname) })).find((x) => x.m);
        if (!hit) fail(404, '接口不存在');
        const ctx = { query: url.searchParams, params: hit.m.slice(1).map(decodeURIComponent), body: {} };
        if (!hit.r.open) {
            ctx.user = userOfToken((req.headers.authorization || '').replace(/^Bearer\s+/i, ''));
            if (!ctx.user) fail(401, '请先登录');
        }
        const text = await readBody(req);
        if (text.trim()) {
            try { ctx.body = JSON.parse(text); } catch { fail(400, '请求格式不正确'); }
            if (!ctx.body || typeof ctx.body !== 'object') fail(400, '请求格式不正确');
        }
        const out = hit.r.handler(ctx);
        if (out && out.raw) send(res, 200, out.raw, out.type);
        else send(res, 200, out);
    } catch (e) {
        if (!e.status) console.error(e);
        if (!res.headersSent) send(res, e.status || 500, { error: e.status ? e.message : '服务器内部错误' });
    }
}

// ---- start ----
function portArg() {
    const i = process.argv.indexOf('--port');
    const v = i >= 0 ? process.argv[i + 1] : (process.argv.find((a) => a.startsWith('--port=')) || '').slice(7) || process.env.PORT;
    const port = v === undefined || v === '' ? 8080 : Number(v);
    if (!Number.isInteger(port) || port < 0 || port > 65535) { console.error(`bad port: ${v}`); process.exit(2); }
    return port;
}

seedState(JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8')));
const server = http.createServer(handle);
io = new Server(server, { cors: { origin: '*' } });
io.use((socket, next) => {
    const user = userOfToken(socket.handshake.auth?.token || socket.handshake.query?.token);
    if (!user) return next(new Error('unauthorized'));
    socket.data.user = user;
    next();
});
io.on('connection', (socket) => socket.join(`user:${socket.data.user.uid}`));
server.listen(portArg(), '127.0.0.1', () => console.log(`stub listening on http://127.0.0.1:${server.address().port}`));

function stop() {
    io.close(() => process.exit(0));
    setTimeout(() => process.exit(0), 2000).unref();
}
process.on('SIGTERM', stop);
process.on('SIGINT', stop);
