/* vi.js - small helpers for the disease-aid pages (no framework, no build). */
var vi = (function () {
  'use strict';
  var vi = {}, F = '/platform/aid/fund/common/', M = '/platform/fw/medicalAid/common/';
  var $ = vi.$ = function (s, r) { return typeof s === 'string' ? (r || document).querySelector(s) : s; };

  /* el('a', {href: '#', onclick: fn}, 'text', node, [more]) */
  function el(tag, attrs) {
    var e = document.createElement(tag);
    Object.keys(attrs || {}).forEach(function (k) {
      var v = attrs[k];
      if (typeof v === 'function') e[k] = v; else if (v != null) e.setAttribute(k, v);
    });
    for (var i = 2; i < arguments.length; i++) put(e, arguments[i]);
    return e;
  }
  function put(e, c) {
    if (c == null || c === '') return;
    if (Array.isArray(c)) c.forEach(function (x) { put(e, x); });
    else e.append(c instanceof Node ? c : String(c));
  }
  vi.el = el;
  vi.btn = function (text, fn) { return el('button', {type: 'button', onclick: fn}, text); };
  vi.link = function (text, href) { return el('a', {href: href, target: '_blank'}, text); };

  /* {a: 1, ids: ['x', 'y']} -> a=1&ids=x&ids=y ; objects are sent as JSON text;
     fields named data.x go together as one JSON object in the parameter data (the record the actions take) */
  function enc(p) {
    var u = new URLSearchParams(), rec = null;
    p = Object.assign({}, p);
    Object.keys(p).forEach(function (k) {
      if (k.indexOf('data.') === 0) { (rec = rec || {})[k.slice(5)] = p[k]; delete p[k]; }
    });
    if (rec) p.data = rec;
    Object.keys(p).forEach(function (k) {
      [].concat(p[k]).forEach(function (v) {
        if (v != null) u.append(k, typeof v === 'object' ? JSON.stringify(v) : v);
      });
    });
    return u;
  }
  vi.enc = enc;

  /* the fields of a form as an object: empty values left out, repeated names as arrays,
     inputs with data-join="name" joined with ",", signature canvases (data-name) as PNG data URLs */
  vi.params = function (f) {
    var p = {}, joins = {};
    function add(k, v) {
      if (v === '' || v == null) return;
      p[k] = k in p ? [].concat(p[k], v) : v;
    }
    Array.prototype.forEach.call($(f).elements, function (e) {
      var t = e.type;
      if (e.disabled) return;
      if (e.dataset.join) { (joins[e.dataset.join] = joins[e.dataset.join] || []).push(e.value); return; }
      if (!e.name || t === 'file' || t === 'submit' || t === 'button' || t === 'reset') return;
      if ((t === 'checkbox' || t === 'radio') && !e.checked) return;
      if (e.multiple && e.selectedOptions) Array.prototype.forEach.call(e.selectedOptions, function (o) { add(e.name, o.value); });
      else add(e.name, e.value);
    });
    Object.keys(joins).forEach(function (k) { if (joins[k].join('')) add(k, joins[k].join(',')); });
    $(f).querySelectorAll('canvas[data-name]').forEach(function (c) { add(c.dataset.name, c.value ? c.value() : ''); });
    return p;
  };

  /* POST form-urlencoded (or multipart for a FormData), answer is a Result {code, msg, data}:
     code 0 resolves with data, otherwise msg is shown and the promise is rejected */
  vi.call = function (url, data, quiet) {
    var body = data instanceof FormData ? data : enc(data instanceof HTMLFormElement ? vi.params(data) : data);
    return fetch(url, {method: 'POST', body: body, credentials: 'same-origin',
      headers: {'X-Requested-With': 'XMLHttpRequest', Accept: 'application/json'}})
      .then(function (r) { return r.text(); })
      .then(function (t) {
        var j;
        try { j = JSON.parse(t); } catch (e) { j = {code: -1, msg: '服务器没有返回数据（可能需要重新登录）'}; }
        if (j && typeof j === 'object' && !Array.isArray(j) && 'code' in j) {
          if (j.code != 0) {
            if (!quiet) alert(j.msg || '操作失败');
            throw new Error(j.msg || '操作失败');
          }
          return j.data;
        }
        return j;
      });
  };

  /* value of a row by key, ignoring the case of the key */
  function val(r, k) {
    if (r == null) return null;
    if (k in r) return r[k];
    var l = k.toLowerCase();
    for (var x in r) if (x.toLowerCase() === l) return r[x];
    return null;
  }
  vi.val = val;
  function show(v) {
    if (v == null) return '';
    if (v === true) return '是';
    if (v === false) return '否';
    if (typeof v === 'string' && v.indexOf('data:image') === 0) return el('img', {src: v, height: 40});
    if (typeof v === 'object') return vi.render(null, v);
    return String(v);
  }

  /* rows in a <table>; columns: [label, key] or [label, function(row) -> text/node/array] */
  vi.table = function (target, rows, cols) {
    rows = rows || [];
    cols = cols || Object.keys(rows[0] || {}).map(function (k) { return [k, k]; });
    var t = el('table', null,
      el('thead', null, el('tr', null, cols.map(function (c) { return el('th', null, c[0]); }))),
      el('tbody', null, rows.length ? rows.map(function (r, i) {
        return el('tr', null, cols.map(function (c) {
          return el('td', null, typeof c[1] === 'function' ? c[1](r, i) : show(val(r, c[1])));
        }));
      }) : el('tr', null, el('td', {colspan: cols.length || 1}, '无数据'))));
    if (target) $(target).replaceChildren(t);
    return t;
  };
  /* anything (object, list, value) as plain tables */
  vi.render = function (target, d) {
    var n = Array.isArray(d) ? vi.table(null, d)
      : d && typeof d === 'object' ? el('table', null, Object.keys(d).map(function (k) {
        return el('tr', null, el('th', null, k), el('td', null, show(d[k])));
      })) : show(d);
    if (target) $(target).replaceChildren(n);
    return n;
  };

  /* pager: o = {url, form, el, cols, check, size, extra}; posts pageNumber/pageSize + the form's fields,
     renders data.list (a Pagination). P.load(n), P.selected() (checked rows), P.params() */
  vi.pager = function (o) {
    var P = {no: 1, rows: [], sel: new Set()}, form = $(o.form), box = $(o.el), tb = el('div'), nav = el('p');
    box.replaceChildren(tb, nav);
    P.params = function () { return Object.assign({}, o.extra, form ? vi.params(form) : {}); };
    P.selected = function () { return P.rows.filter(function (r) { return P.sel.has(r); }); };
    P.load = function (no) {
      if (no) P.no = no;
      var p = P.params();
      p.pageNumber = P.no;
      p.pageSize = o.size || 15;
      return vi.call(o.url, p).then(function (d) {
        d = d || {};
        P.data = d;
        P.rows = Array.isArray(d) ? d : d.list || [];
        P.sel = new Set();
        var cols = o.cols, tp = d.totalPage || 1;
        if (o.check) cols = [[el('input', {type: 'checkbox', title: '全选', onchange: function () {
          var c = this.checked;
          P.rows.forEach(function (r) { if (c) P.sel.add(r); else P.sel.delete(r); });
          tb.querySelectorAll('input.ck').forEach(function (x) { x.checked = c; });
        }}), function (r) {
          return el('input', {type: 'checkbox', 'class': 'ck', onchange: function () { if (this.checked) P.sel.add(r); else P.sel.delete(r); }});
        }]].concat(cols);
        vi.table(tb, P.rows, cols);
        nav.replaceChildren('共 ' + (d.totalCount != null ? d.totalCount : P.rows.length) + ' 条，第 ' + P.no + '/' + tp + ' 页 ',
          vi.btn('上一页', function () { if (P.no > 1) P.load(P.no - 1); }), ' ',
          vi.btn('下一页', function () { if (P.no < tp) P.load(P.no + 1); }));
      }, function (e) { tb.replaceChildren('加载失败：' + e.message); });
    };
    if (form) form.addEventListener('submit', function (e) { e.preventDefault(); P.load(1); });
    vi.P = P;
    P.load(1);
    return P;
  };

  /* put values in a form's fields: field name = prefix + key (key case ignored); data-join fields get the comma parts */
  vi.fill = function (f, o, prefix) {
    var els = Array.prototype.slice.call($(f).elements);
    prefix = prefix || '';
    if (o) els.forEach(function (e) {
      var n = e.name || e.dataset.join, v;
      if (!n || n.indexOf(prefix) !== 0 || e.type === 'file') return;
      v = val(o, n.slice(prefix.length));
      if (v == null || typeof v === 'object') return;
      if (e.dataset.join) v = (String(v).split(',')[els.filter(function (x) { return x.dataset.join === n; }).indexOf(e)] || '').trim();
      if (e.type === 'date') v = String(v).slice(0, 10);
      if (e.type === 'radio') e.checked = String(v) === e.value;
      else if (e.type === 'checkbox') e.checked = !!v && v !== 'false';
      else e.value = v;
    });
  };
  /* reset a form (or the form in a <dialog>), keep `values` as extra parameters, fill them in, show the dialog */
  vi.open = function (x, values) {
    var d = typeof x === 'string' ? document.getElementById(x) : x, f = d.tagName === 'FORM' ? d : d.querySelector('form');
    f.reset();
    f._extra = values || {};
    f.querySelectorAll('canvas[data-name]').forEach(function (c) { if (c.clear) c.clear(); });
    vi.fill(f, values);
    if (d.showModal && !d.open) d.showModal();
    return f;
  };
  /* submit a form to its data-call URL (multipart when it has a file input); f.before(params) may veto,
     f.done(data) runs on success; the dialog is closed and the page's list reloaded */
  vi.submit = function (f, url) {
    var data = f.querySelector('input[type=file]') ? new FormData(f) : Object.assign({}, f._extra, vi.params(f));
    if (f.before && f.before(data) === false) return;
    return vi.call(url || f.dataset.call, data).then(function (d) {
      var dl = f.closest('dialog');
      if (dl) dl.close();
      if (f.done) f.done(d); else alert('操作成功');
      if (vi.P) vi.P.load();
      return d;
    });
  };
  document.addEventListener('submit', function (e) {
    var f = e.target, b = e.submitter, url = (b && b.dataset.call) || f.dataset.call;
    if (!url) return;
    e.preventDefault();
    vi.submit(f, url);
  });
  /* <a data-export="/url" data-form="f1,f2">: the link gets the current fields of those forms as query */
  document.addEventListener('click', function (e) {
    var a = e.target.closest && e.target.closest('a[data-export]'), p = {};
    if (!a) return;
    (a.dataset.form || '').split(',').forEach(function (id) { var f = document.getElementById(id); if (f) Object.assign(p, vi.params(f)); });
    a.href = a.dataset.export + '?' + enc(p);
  });

  /* <select> options from a list URL */
  vi.options = function (sel, url, vk, lk) {
    return vi.call(url).then(function (list) {
      document.querySelectorAll(sel).forEach(function (s) {
        s.replaceChildren(el('option', {value: ''}, '--'));
        (list || []).forEach(function (r) { s.append(el('option', {value: val(r, vk)}, val(r, vk) + ' ' + val(r, lk))); });
      });
    });
  };

  /* signature pad: <canvas data-name="sign">; c.value() gives toDataURL('image/png') once drawn */
  vi.sign = function (c) {
    if (c.clear) return c;
    var x = c.getContext('2d'), on = false;
    if (!c.getAttribute('width')) { c.width = 320; c.height = 120; }
    c.style.cssText += ';border:1px solid #888;touch-action:none;cursor:crosshair';
    c.clear = function () { x.fillStyle = '#fff'; x.fillRect(0, 0, c.width, c.height); c.signed = false; };
    c.value = function () { return c.signed ? c.toDataURL('image/png') : ''; };
    function pt(e) {
      var r = c.getBoundingClientRect(), t = e.touches ? e.touches[0] : e;
      return [(t.clientX - r.left) * c.width / r.width, (t.clientY - r.top) * c.height / r.height];
    }
    function down(e) { var p = pt(e); on = true; x.beginPath(); x.moveTo(p[0], p[1]); e.preventDefault(); }
    function move(e) {
      if (!on) return;
      var p = pt(e);
      x.lineWidth = 2; x.lineCap = 'round'; x.strokeStyle = '#000';
      x.lineTo(p[0], p[1]); x.stroke();
      c.signed = true;
      e.preventDefault();
    }
    function up() { on = false; }
    var ev = window.PointerEvent ? {pointerdown: down, pointermove: move, pointerup: up, pointerleave: up}
      : {mousedown: down, mousemove: move, mouseup: up, mouseleave: up, touchstart: down, touchmove: move, touchend: up};
    Object.keys(ev).forEach(function (k) { c.addEventListener(k, ev[k], {passive: false}); });
    c.clear();
    c.after(' ', vi.btn('清除签名', c.clear));
    return c;
  };

  /* a dialog showing what a URL answers */
  vi.show = function (title, url, p) {
    var box = el('div', null, url ? '加载中…' : ''), d = el('dialog', {style: 'max-width:90vw;max-height:85vh;overflow:auto'});
    d.append(el('h3', null, title), box, el('p', null, vi.btn('关闭', function () { d.close(); })));
    d.addEventListener('close', function () { d.remove(); });
    document.body.append(d);
    d.showModal();
    if (url) vi.call(url, p).then(function (x) { vi.render(box, x); }, function (e) { box.textContent = e.message; });
    return box;
  };

  vi.TYPES = {1: '住院', 2: '重大疾病', 3: '特殊门诊'};
  /* medical-aid record columns and row links */
  vi.MED = [['工号', 'loginname'], ['姓名', 'user_name'], ['部门', 'unit_name'],
    ['类型', function (r) { return vi.TYPES[val(r, 'type')] || val(r, 'type'); }], ['疾病诊断', 'disease_diagnosis'],
    ['医疗总费用', 'total_medical_expenses'], ['补助金额', 'total_grant'], ['年度', 'year'], ['申请时间', 'apply_time'], ['状态', 'state_name']];
  vi.medActs = function (r) {
    return [vi.btn('详情', function () { vi.show('申请详情', M + 'findOne', {id: r.id}); }), ' ', vi.link('审批表', M + 'exportDoc?id=' + r.id)];
  };
  /* fund-member application records and users */
  vi.REC = [['工号', 'loginName'], ['姓名', 'userName'], ['部门', 'unitName'], ['分工会', 'unionName'],
    ['申请', function (r) { return val(r, 'isJoin') ? '入会' : '退会'; }], ['申请时间', 'applyTime'],
    ['来源', function (r) { return {1: '个人申请', 2: '批量'}[val(r, 'source')] || val(r, 'source'); }],
    ['状态', function (r) { return val(r, 'stateName') || val(r, 'stateId'); }]];
  vi.USER = [['工号', 'loginname'], ['姓名', 'username'], ['性别', 'sex'], ['部门', 'unitname'], ['分工会', 'unionname'],
    ['人员状态', 'userState'], ['人员类别', 'personType'], ['入会时间', 'aidFundMemberJoinTime']];
  vi.recActs = function (r) {
    return [vi.btn('详情', function () { vi.show('申请详情', F + 'findOne', {id: r.id}); }), ' ',
      vi.btn('流程', function () { vi.show('审核流程', F + 'findChangeApplyInfo', {id: r.id}); }), ' ',
      vi.btn('会员', function () { vi.member(val(r, 'userId')); }), ' ', vi.link('申请表', F + 'exportApply?id=' + r.id)];
  };
  /* member detail: user info, application records, payments */
  vi.member = function (userId) {
    var box = vi.show('会员详情'), a = el('div'), b = el('div'), c = el('div');
    box.append(a, el('h4', null, '入会/退会记录'), b, el('h4', null, '缴费记录'), c);
    vi.call(F + 'findOneUser', {userId: userId}).then(function (x) { vi.render(a, x); });
    vi.call(F + 'appRecords', {userId: userId}).then(function (x) {
      vi.table(b, x, vi.REC.slice(4).concat([['', function (r) {
        return [vi.btn('流程', function () { vi.show('审核流程', F + 'findChangeApplyInfo', {id: r.id}); }), ' ', vi.link('申请表', F + 'exportApply?id=' + r.id)];
      }]]));
    });
    vi.call(F + 'getPayRecords', {userId: userId}).then(function (x) { vi.table(c, x, [['年度', 'year'], ['金额', 'money'], ['已缴', 'payed']]); });
  };

  document.addEventListener('DOMContentLoaded', function () {
    document.querySelectorAll('canvas[data-name]').forEach(vi.sign);
    document.querySelectorAll('dialog > form').forEach(function (f) {
      f.append(' ', vi.btn('取消', function () { f.parentNode.close(); }));
    });
  });
  return vi;
})();
