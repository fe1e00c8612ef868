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
            var err = new Error(j.msg || '操作失败');
            if (!quiet) { alert(err.message); err.shown = true; }
            throw err;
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
    /* an own f.before only: every element has the DOM method before(), which would insert the data as text */
    if (Object.prototype.hasOwnProperty.call(f, 'before') && f.before(data) === false) return;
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
    var r = vi.submit(f, url);
    if (r) r.catch(function () {}); /* vi.call has already shown the message */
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
    return [vi.btn('详情', function () { vi.medDetail(r.id); }), ' ', vi.link('审批表', M + 'exportDoc?id=' + r.id)];
  };
  /* one medical-aid record (common/findOne) with labels, then its review steps with signatures */
  vi.MEDF = [['工号', 'loginname'], ['姓名', 'user_name'], ['部门', 'unit_name'], ['性别', 'sex'], ['手机', 'mobile'], ['银行账号', 'bank_account'],
    ['人员状态', function (r) { var v = val(r, 'on_job'); return v == null ? '' : v ? '在职' : '退休'; }],
    ['类型', function (r) { return vi.TYPES[val(r, 'type')] || val(r, 'type'); }], ['年度', 'year'], ['状态', 'state_name'], ['申请时间', 'apply_time'],
    ['发票号码', 'invoice_num'], ['住院/就诊时间', function (r) { return (val(r, 'hospital_time') || '').replace(',', ' 至 '); }],
    ['疾病诊断', 'disease_diagnosis'], ['疾病类型', function (r) { return val(r, 'typeName') || val(r, 'disease_type_code'); }],
    ['医疗总费用', 'total_medical_expenses'], ['统筹支付总额', 'overall_fund_payment'], ['政策部分自付费', 'individual_pay'],
    ['比例自付费', 'overall_individual_pay'], ['应付起付线（门槛费）', 'deductible'], ['内置材料和自费药费', 'materials'],
    ['自付金额', 'selfPayMoney'], ['商业保险已赔付', 'insured_amount'], ['本年已补助医疗总费用', 'already_total_medical_expenses'],
    ['本年已补助统筹支付', 'already_overall_fund_payment'], ['补助总额', 'total_grant'], ['申请人签名', 'app_s']];
  vi.MEDSTEPS = [['部门工会', 'ur_username', 'unit_review', 'ur_s'], ['离退休干部处', 'retr_username', 'retirement_review', 'ret_s'],
    ['综合门诊部', 'or_username', 'opc_review', 'or_s'], ['工会会计', 'ar_username', 'accountant_review', 'ar_s'],
    ['工会副主席', 'vcr_username', 'vice_chairman_review', 'vcr_s'], ['工会主席', 'chr_username', 'chairman_review', 'cr_s'],
    ['财务出纳', 'car_username', 'cashier_review', 'ca_s']];
  vi.medDetail = function (id) {
    var box = vi.show('申请详情');
    box.textContent = '加载中…';
    vi.call(M + 'findOne', {id: id}, true).then(function (r) {
      if (!r) { box.textContent = '没有这条申请'; return; }
      var rows = vi.MEDF.map(function (c) { return [c[0], typeof c[1] === 'function' ? c[1](r) : show(val(r, c[1]))]; })
        .filter(function (x) { return x[1] !== '' && x[1] != null; });
      var steps = vi.MEDSTEPS.filter(function (s) { return val(r, s[1]) || val(r, s[2] + '_time'); });
      box.replaceChildren(el('table', null, rows.map(function (x) { return el('tr', null, el('th', null, x[0]), el('td', null, x[1])); })),
        el('h4', null, '审核记录'), vi.table(null, steps, [['环节', function (s) { return s[0]; }], ['审核人', function (s) { return val(r, s[1]); }],
          ['时间', function (s) { return val(r, s[2] + '_time'); }], ['意见', function (s) { return val(r, s[2] + '_idea'); }],
          ['签名', function (s) { return show(val(r, s[3])); }]]));
    }, function (e) { box.textContent = e.message; });
  };
  /* the signed-in applicant's name, unit, mobile, bank account and status into the empty fields of an application form
     (fetched once per form; status only on a new application) */
  vi.me = function (f) {
    f = $(f);
    f._me = f._me || vi.call('/platform/aid/fund/apply/getUserInfo', null, true).then(function (u) {
      if (Array.isArray(u)) u = u[0];
      var ln = val(u, 'loginName');
      return vi.call(M + 'findAidUser', {query: ln}, true).then(function (d) {
        return ((d && d.list) || []).filter(function (x) { return val(x, 'loginname') === ln; })[0] || {};
      }, function () { return {}; }).then(function (x) {
        var st = val(x, 'userState');
        return {user_name: val(u, 'userName') || val(x, 'username'), unit_name: val(u, 'unitName') || val(x, 'unitname'),
          mobile: val(u, 'mobile') || val(x, 'mobile'), bank_account: val(x, 'bank_number'), on_job: st ? String(st === '在职') : null};
      });
    }).catch(function () { return {}; });
    return f._me.then(function (me) {
      Object.keys(me).forEach(function (k) {
        var e = f.elements['data.' + k];
        if (!e || me[k] == null) return;
        if (e.tagName === 'SELECT') { if (!(f._extra && f._extra['data.id'])) e.value = me[k]; } else if (!e.value) e.value = me[k];
      });
      return me;
    });
  };
  /* fund-member application records and users */
  vi.REC = [['工号', 'loginName'], ['姓名', 'userName'], ['部门', 'unitName'], ['分工会', 'unionName'],
    ['申请', function (r) { return val(r, 'isJoin') ? '入会' : '退会'; }], ['申请时间', 'applyTime'],
    ['来源', function (r) { return {1: '个人申请', 2: '批量'}[val(r, 'source')] || val(r, 'source'); }],
    ['状态', function (r) { return val(r, 'stateName') || vi.FUND_STATES[val(r, 'stateId')] || val(r, 'stateId'); }]];
  /* names of the fund states (audit_state), for lists whose rows carry only the stateId */
  vi.FUND_STATES = {3000: '待部门工会审核', 3010: '待离退休干部处审核', 3013: '离退休干部处未通过', 3015: '部门工会未通过',
    3020: '待基金会审核', 3025: '基金会未通过', 3030: '审核通过'};
  vi.USER = [['工号', 'loginname'], ['姓名', 'username'], ['性别', 'sex'], ['部门', 'unitname'], ['分工会', 'unionname'],
    ['人员状态', 'userState'], ['人员类别', 'personType'], ['入会时间', 'aidFundMemberJoinTime']];
  vi.recActs = function (r) {
    return [vi.btn('详情', function () { vi.fundDetail(r.id); }), ' ',
      vi.btn('流程', function () { vi.fundFlow(r.id); }), ' ',
      vi.btn('会员', function () { vi.member(val(r, 'userId')); }), ' ', vi.link('申请表', F + 'exportApply?id=' + r.id)];
  };
  /* member detail: user info, application records, payments */
  vi.member = function (userId) {
    var box = vi.show('会员详情'), a = el('div'), b = el('div'), c = el('div');
    box.append(a, el('h4', null, '入会/退会记录'), b, el('h4', null, '缴费记录'), c);
    vi.call(F + 'findOneUser', {userId: userId}).then(function (x) { a.replaceChildren(labeled(x, vi.USERF)); });
    vi.call(F + 'appRecords', {userId: userId}).then(function (x) {
      vi.table(b, x, vi.REC.slice(4).concat([['', function (r) {
        return [vi.btn('流程', function () { vi.fundFlow(r.id); }), ' ', vi.link('申请表', F + 'exportApply?id=' + r.id)];
      }]]));
    });
    vi.call(F + 'getPayRecords', {userId: userId}).then(function (x) { vi.table(c, x, [['年度', 'year'], ['金额', 'money'], ['已缴', 'payed']]); });
  };
  /* a record as a two-column table with Chinese labels, leaving out empty values */
  function labeled(r, cols) {
    return el('table', null, (r ? cols : []).map(function (c) {
      var v = typeof c[1] === 'function' ? c[1](r) : show(val(r, c[1]));
      return v === '' || v == null ? null : el('tr', null, el('th', null, c[0]), el('td', null, v));
    }));
  }
  vi.USERF = [['工号', 'loginname'], ['姓名', 'username'], ['性别', 'sex'], ['手机', 'mobile'], ['身份证号', 'idcard'],
    ['出生日期', function (r) { return String(val(r, 'birthday') || '').slice(0, 10); }], ['部门', 'unitname'], ['分工会', 'unionname'],
    ['人员状态', 'userState'], ['人员类别', 'personType'], ['参加工作时间', 'workDate'], ['来校时间', 'schoolTime'],
    ['基金会员', function (r) { var v = val(r, 'aidFundMember'); return v == null ? '' : v == 1 ? '是' : '否'; }],
    ['入会时间', 'aidFundMemberJoinTime'], ['退会时间', 'aidFundMemberQuitTime']];
  vi.FUNDF = [['工号', 'loginName'], ['姓名', 'userName'], ['性别', 'sex'], ['手机', 'mobile'], ['身份证号', 'idcard'],
    ['部门', 'unitName'], ['分工会', 'unionName'], ['人员状态', 'userState'], ['人员类别', 'personType'],
    ['参加工作时间', 'workDate'], ['来校时间', 'comeSchoolDate']].concat(vi.REC.slice(4));
  /* one fund application with labels */
  vi.fundDetail = function (id) {
    var box = vi.show('申请详情');
    vi.call(F + 'findOne', {id: id}).then(function (r) { box.replaceChildren(r ? labeled(r, vi.FUNDF) : '没有这条申请'); },
      function (e) { box.textContent = e.message; });
  };
  /* the review steps of a fund application: who, when, opinion, signature */
  vi.fundFlow = function (id) {
    var box = vi.show('审核流程');
    vi.call(F + 'findChangeApplyInfo', {id: id}).then(function (r) {
      if (!r) { box.textContent = '没有这条申请'; return; }
      var steps = [['申请', {username: val(r, 'userName'), auditTime: val(r, 'applyTime')}]];
      if (val(r, 'unionAudit')) steps.push(['部门工会', val(r, 'unionAudit')]);
      if (val(r, 'retirementAuditId')) steps.push(['离退休干部处', {auditOpinion: '已审核'}]);
      if (val(r, 'fundAudit')) steps.push(['基金会', val(r, 'fundAudit')]);
      box.replaceChildren(el('p', null, '当前状态：', vi.FUND_STATES[val(r, 'stateId')] || val(r, 'stateId')),
        vi.table(null, steps, [['环节', function (s) { return s[0]; }], ['人员', function (s) { return val(s[1], 'username'); }],
          ['时间', function (s) { return val(s[1], 'auditTime'); }], ['意见', function (s) { return val(s[1], 'auditOpinion'); }],
          ['签名', function (s) { return show(val(s[1], 'auditSign')); }]]));
    }, function (e) { box.textContent = e.message; });
  };

  /* a failed call whose message was already shown needs no handler of its own */
  window.addEventListener('unhandledrejection', function (e) { if (e.reason && e.reason.shown) e.preventDefault(); });
  document.addEventListener('DOMContentLoaded', function () {
    document.querySelectorAll('canvas[data-name]').forEach(vi.sign);
    document.querySelectorAll('dialog > form').forEach(function (f) {
      f.append(' ', vi.btn('取消', function () { f.parentNode.close(); }));
    });
  });
  return vi;
})();
