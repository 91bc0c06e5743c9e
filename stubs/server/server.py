#!/usr/bin/env python3
# Stand-in for the app's backend (api.service.example) and for the other hosts the app names
# (download.example, ...). Not the real service: standard library only, state in memory, seeded
# from seed.json beside this file. The app reaches it as an HTTP proxy
# (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18080), so requests arrive with absolute targets;
# a plain path with a Host header works too. Paths beginning with /_ exist only in this stand-in.
#
# Usage: python3 stubs/server/server.py [port]      (or env TWOORANGES_STUB_PORT; default 18080)
#
# Add an endpoint: write a function taking a Req and decorate it with
# @route("GET" | "POST" | "GET,POST", host or None for any host, path regex); regex groups become
# arguments. Return a dict (sent as JSON, HTTP 200) or a Raw for other bodies and statuses.

import hashlib
import html
import json
import os
import random
import re
import secrets
import struct
import sys
import threading
import time
import traceback
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(os.path.dirname(HERE))          # the project root (stubs/server/../..)
API = "api.service.example"
BASE = "http://" + API
SMS_SENT = "短信发送成功,请注意查收"                    # RegisterActivity compares this text exactly
RECOMMEND_PAGE = 4
MESSAGE_PAGE = 10

# ---------------------------------------------------------------- state (guarded by LOCK)

LOCK = threading.Lock()
with open(os.path.join(HERE, "seed.json"), encoding="utf-8") as f:
	SEED = json.load(f)
VERSION = dict(SEED["version"])
USERS = {}          # mobile -> user record
SESSIONS = {}       # PHPSESSID -> {"user": user id or None, "mobile", "code", "verified"}
SMS = {}            # mobile -> last code sent
FILES = {}          # name -> (content type, bytes), served at /upload/<name>
FOLLOWS = {}        # user id -> {"expert": [professor ids], "testing": [test ids]}
PUSH = []           # problem messages: {id, user_id, problem_id, message, create_date, problem_status, problem_content, status}
IDS = {"user": 1000, "child": 0, "file": 0}


def next_id(kind):
	IDS[kind] += 1
	return str(IDS[kind])


def new_session(**data):
	sid = secrets.token_hex(16)
	SESSIONS[sid] = dict({"user": None, "mobile": "", "code": "", "verified": False}, **data)
	return sid


def member(u):
	"""The member object as login and user/personal return it (bean/Member.java reads "child")."""
	return {"id": u["id"], "mobile": u["mobile"], "nickname": u["nickname"], "avatar": u["avatar"],
		"role": u["role"], "money": "%.2f" % (u["cents"] / 100), "gold": str(u["gold"]),
		"level": u["level"], "vip_deadline": u["vip_deadline"], "child": [dict(c) for c in u["children"]]}


def store_file(data, ctype, ext):
	name = "f%s.%s" % (next_id("file"), ext)
	FILES[name] = (ctype, data)
	return BASE + "/upload/" + name


def ok(**kw):
	return dict({"errno": 0}, **kw)


def fail(msg, errno=1, **kw):
	return dict({"errno": errno, "errmsg": msg}, **kw)


NOT_LOGGED_IN = "请先登录"

# ---------------------------------------------------------------- request parsing

PCT = re.compile(rb"%([0-9A-Fa-f]{2})")


def unpct(b):
	# As PHP decodes a form: "+" is a space, then only well-formed %XX is decoded.
	return PCT.sub(lambda m: bytes([int(m.group(1), 16)]), b.replace(b"+", b" ")).decode("utf-8", "replace")


def parse_form(raw):
	"""k=v&k2=v2, URL-encoded as the app sends it; raw UTF-8, spaces or '=' in a value are read too."""
	out = {}
	for pair in raw.split(b"&"):
		if pair.strip():
			k, _, v = pair.partition(b"=")
			out[unpct(k).strip()] = unpct(v)
	return out


def parse_multipart(body, boundary):
	"""JSONClient's hand-built multipart: extra CRLFs, 'Content-Disposition:' without a space,
	empty parts without headers. Returns (fields, files{name: (filename, ctype, bytes)})."""
	fields, files = {}, {}
	for chunk in body.split(b"--" + boundary)[1:]:
		if chunk.startswith(b"--"):
			break
		if chunk.startswith(b"\r\n"):
			chunk = chunk[2:]
		head, sep, data = chunk.partition(b"\r\n\r\n")
		if not sep or not head.strip():
			continue
		headers = {}
		for line in head.split(b"\r\n"):
			k, _, v = line.decode("utf-8", "replace").partition(":")
			headers[k.strip().lower()] = v.strip()
		disp = headers.get("content-disposition", "")
		name = re.search(r'\bname="([^"]*)"', disp)
		filename = re.search(r'filename="([^"]*)"', disp)
		if not name:
			continue
		if filename:
			files[name.group(1)] = (filename.group(1), headers.get("content-type", ""),
				data[:-2] if data.endswith(b"\r\n") else data)
		else:
			fields[name.group(1)] = data.decode("utf-8", "replace").strip()
	return fields, files


class Req:
	def __init__(self, method, host, path, query, headers, body):
		self.method, self.host, self.path, self.headers, self.body = method, host, path, headers, body
		self.args = parse_form(query)
		self.files = {}
		ctype = headers.get("Content-Type", "")
		m = re.search(r"boundary=(.+)", ctype)
		if "multipart/form-data" in ctype and m:
			fields, self.files = parse_multipart(body, m.group(1).strip().strip('"').encode())
			self.args.update(fields)
		elif body:
			self.args.update(parse_form(body))
		m = re.search(r"PHPSESSID=([^;\s]+)", headers.get("Cookie", ""))
		self.sid = m.group(1) if m else ""

	def get(self, key, default=""):
		return self.args.get(key, default)

	def int(self, key, default=0):
		v = self.get(key).strip()
		return int(v) if v.isdigit() else default

	@property
	def session(self):
		return SESSIONS.get(self.sid)

	@property
	def user(self):
		s = self.session
		return s and s["user"] and next((u for u in USERS.values() if u["id"] == s["user"]), None)


class Raw:
	def __init__(self, status, ctype, data, headers=None):
		self.status, self.ctype, self.data, self.headers = status, ctype, data, headers or {}


def json_raw(status, obj):
	return Raw(status, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False).encode())


# ---------------------------------------------------------------- routing table

ROUTES = []     # (methods, host or None, compiled path regex, handler)


def route(methods, host, pattern):
	def deco(fn):
		ROUTES.append((set(methods.split(",")), host, re.compile(pattern), fn))
		return fn
	return deco


# ---------------------------------------------------------------- start and home

@route("GET", API, r"/v1/config/version")
def config_version(req):
	return ok(**VERSION)


@route("GET,POST", None, r"/_version")
def set_version(req):
	if not req.get("version"):
		return fail("缺少 version")
	VERSION["version"] = req.get("version")
	VERSION["update_content"] = req.get("update_content", VERSION["update_content"])
	return ok(data=VERSION)


@route("GET", API, r"/v1/advertisement/recommendlist")
def recommend_list(req):
	items = SEED["recommend"]
	page = req.int("page")
	numpage = (len(items) + RECOMMEND_PAGE - 1) // RECOMMEND_PAGE
	return ok(list=items[page * RECOMMEND_PAGE:(page + 1) * RECOMMEND_PAGE], numpage=numpage, total=len(items))


@route("GET", API, r"/v1/advertisement/list")
def advertisement_list(req):
	return ok(item=SEED["ads"])


@route("GET", API, r"/v1/problem/message")
def problem_message(req):
	u = req.user
	if not u:
		return fail(NOT_LOGGED_IN)
	page = req.int("page")
	mine = [m for m in reversed(PUSH) if m["user_id"] == u["id"]]
	rows = [{k: v for k, v in m.items() if k != "user_id"} for m in mine[page * MESSAGE_PAGE:(page + 1) * MESSAGE_PAGE]]
	return ok(read_num=sum(1 for m in mine if m["status"] != 1), list=rows)


@route("GET", "download.example", r"/TwoOranges\.apk")
def download_apk(req):
	path = os.path.join(ROOT, "target", "twooranges.ap_")
	if not os.path.isfile(path):
		return json_raw(404, fail("文件不存在", 404))
	with open(path, "rb") as f:
		return Raw(200, "application/vnd.android.package-archive", f.read())


def png(rgb, w=120, h=90):
	def chunk(kind, data):
		return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
	rows = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


@route("GET", None, r"/img/([\w.-]+)\.png")
def image(req, name):
	return Raw(200, "image/png", png(hashlib.md5(name.encode()).digest()[:3]))


@route("GET", None, r"/upload/([\w.-]+)")
def uploaded(req, name):
	if name not in FILES:
		return json_raw(404, fail("文件不存在", 404))
	return Raw(200, *FILES[name])


# ---------------------------------------------------------------- account

def code_ok(req, mobile, verify):
	s = req.session
	return bool(s and s["code"] and s["mobile"] == mobile and s["code"] == verify.strip())


def password_ok(password):
	return 6 <= len(password.strip()) <= 20


@route("POST", API, r"/v1/user/verifymobile")
def verify_mobile(req):
	mobile, isfind = req.get("mobile").strip(), req.get("isfind", "0")
	if not re.fullmatch(r"\d{11}", mobile):
		return fail("手机号格式不正确")
	if isfind == "1" and mobile not in USERS:
		return fail("该手机号尚未注册")
	if isfind != "1" and mobile in USERS:
		return fail("该手机号已注册")
	code = "%06d" % random.randrange(1000000)
	SMS[mobile] = code
	print("[sms] %s 验证码 %s" % (mobile, code), flush=True)
	# Like a PHP session: an existing session keeps its id (and its login); otherwise a new one.
	sid = req.sid if req.session else new_session()
	SESSIONS[sid].update(mobile=mobile, code=code, verified=False)
	return ok(errmsg=SMS_SENT, data=sid)


@route("GET", None, r"/_sms")
def last_sms(req):
	mobile = req.get("mobile").strip()
	if mobile not in SMS:
		return fail("没有发给该手机号的验证码")
	return ok(mobile=mobile, code=SMS[mobile])


@route("GET", API, r"/v1/user/checkverify")
def check_verify(req):
	if not code_ok(req, req.get("mobile").strip(), req.get("verify")):
		return fail("验证码错误")
	req.session["verified"] = True
	return ok(errmsg="验证成功")


@route("GET", API, r"/v1/user/register")
def register(req):
	mobile, password = req.get("mobile").strip(), req.get("password")
	if not re.fullmatch(r"\d{11}", mobile):
		return fail("手机号格式不正确")
	if mobile in USERS:
		return fail("该手机号已注册")
	if not password_ok(password):
		return fail("密码长度应为6-20位")
	if not code_ok(req, mobile, req.get("verify")):
		return fail("验证码错误")
	USERS[mobile] = {"id": next_id("user"), "mobile": mobile, "password": password, "nickname": "",
		"avatar": "", "role": "", "cents": 0, "gold": 0, "level": "1", "vip_deadline": "0", "children": []}
	req.session.update(code="", verified=False)
	return ok(errmsg="注册成功")


@route("GET", API, r"/v1/user/findpwd")
def find_password(req):
	mobile, password = req.get("mobile").strip(), req.get("password")
	u = USERS.get(mobile)
	if not u:
		return fail("用户不存在")
	s = req.session
	checked = s and s["mobile"] == mobile and (s["verified"] or code_ok(req, mobile, req.get("verify")))
	if not (checked or req.user is u):
		return fail("请先验证手机号")
	if not password_ok(password):
		return fail("密码长度应为6-20位")
	u["password"] = password
	if checked:
		s.update(code="", verified=False)
	return ok(errmsg="密码修改成功")


@route("GET", API, r"/v1/user/login")
def login(req):
	u = USERS.get(req.get("mobile").strip())
	if not u:
		return fail("用户不存在", 2)
	if u["password"] != req.get("password"):
		return fail("密码错误", 3)
	return dict(member(u), errno=0, access_token=new_session(user=u["id"], mobile=u["mobile"]))


SEX = {"男": "0", "女": "1", "0": "0", "1": "1"}


def set_child_fields(child, nickname, grade, sex):
	if nickname is not None:
		child["nickname"] = nickname
	if grade is not None:
		child["grade"] = grade
	if sex is not None:
		child["sex"] = SEX[sex]


@route("POST", API, r"/v1/user/personal")
def personal(req):
	u = req.user
	if not u:
		return fail(NOT_LOGGED_IN)
	role, grade, sex = req.get("role", None), req.get("grade", None), req.get("sex", None)
	if role not in (None, "null", "", "child", "father", "mather"):
		return fail("身份不正确")
	if grade is not None and not (grade.isdigit() and 0 <= int(grade) <= 12):
		return fail("年级不正确")
	if sex is not None and sex not in SEX:
		return fail("性别不正确")
	if role not in (None, "null"):
		u["role"] = role
	if req.get("type", "0") == "1":
		child = next((c for c in u["children"] if c["is_default"] == "1"), None)
		nickname = None
	else:
		if "nickname" in req.args:
			u["nickname"] = req.get("nickname").strip()
		nickname = req.get("child_nickname", None)
		if req.get("id"):
			child = next((c for c in u["children"] if c["id"] == req.get("id")), None)
			if not child:
				return fail("孩子信息不存在")
		elif nickname is None and grade is None and sex is None:
			return ok(errmsg="保存成功", data=member(u))
		else:
			child = None
	if child is None:
		child = {"id": next_id("child"), "user_id": u["id"], "brithday": "", "nickname": "", "grade": "0",
			"sex": "0", "is_default": "0" if u["children"] else "1"}
		u["children"].append(child)
	set_child_fields(child, nickname, grade, sex)
	return ok(errmsg="保存成功", data=member(u))


@route("POST", API, r"/v1/user/avatar")
def avatar(req):
	u = req.user
	if not u:
		u = USERS.get(req.get("username"))
		if not u or u["password"] != req.get("passwd"):
			return fail(NOT_LOGGED_IN)
	f = req.files.get("filedata")
	if not f or not f[2]:
		return fail("没有收到图片")
	u["avatar"] = store_file(f[2], f[1] or "image/png", f[0].rpartition(".")[2] or "png")
	return ok(errmsg="上传成功", data=u["avatar"])


@route("GET", API, r"/v1/user/money")
def money(req):
	u = req.user
	if not u:
		return fail(NOT_LOGGED_IN)
	return ok(data="%.2f" % (u["cents"] / 100))


@route("GET", API, r"/v1/duiba/creditexchange")
def credit_exchange(req):
	u = req.user
	if not u:
		return fail(NOT_LOGGED_IN)
	credits = req.get("credits").strip()
	if not re.fullmatch(r"[1-9]\d{0,8}", credits):
		return fail("请输入兑换的橙子数")
	cost = int(credits) * 10                # ten oranges per yuan: one orange costs ten cents
	if u["cents"] < cost:
		return fail("余额不足")
	u["cents"] -= cost
	u["gold"] += int(credits)
	return {"errno": "100041", "errmsg": "兑换成功", "data": member(u)}


@route("GET", API, r"/v1/duiba/login")
def duiba_login(req):
	u = req.user
	body = ("<p>%s</p><p>我的橙子：%d</p>" % (html.escape(u["nickname"] or u["mobile"]), u["gold"])) if u else "<p>请先登录</p>"
	page = '<!DOCTYPE html><html><head><meta charset="utf-8"><title>橙子商城</title></head><body><h3>橙子商城</h3>%s</body></html>' % body
	return Raw(200, "text/html; charset=utf-8", page.encode())


# ---------------------------------------------------------------- payments
# Orders per user: {id, user_id, type: vip|recharge|expert|testing, cents, target: professor or test id,
# state: unpaid|paid|used}. A paid recharge adds to the balance and a paid VIP order extends
# vip_deadline at once (then used); a paid expert or test order waits to be used once (use_order).
# WeChat and the bank are not rebuilt: WeChat is told of by the app (wxpayreceive), and the bank's
# page answers unpaid; only a test's call of /_bank/pay pays there, as the bank's notice would.

ORDERS = {}
IDS["order"] = 0
PAYHOST = "api.payhost.example"
FRONT_URL = "http://" + PAYHOST + "/v1/unionnotice/frontreceive"
PAID_UNUSED = 100038


def yuan(cents):
	return "%d" % (cents // 100) if cents % 100 == 0 else ("%.2f" % (cents / 100)).rstrip("0")


def is_vip(u):
	return u["vip_deadline"] != "0" and int(u["vip_deadline"]) > time.time()


def use_order(u, order_id, kind, target):
	"""For questions (kind "expert", target the professor id) and tests (kind "testing", target the
	test id): True if order_id is u's paid, unused order for that target; it is then marked used."""
	o = ORDERS.get(order_id or "")
	if not (u and o and o["user_id"] == u["id"] and o["type"] == kind and o["target"] == target and o["state"] == "paid"):
		return False
	o["state"] = "used"
	return True


def pay_order(o):
	o["state"] = "paid"
	u = next(u for u in USERS.values() if u["id"] == o["user_id"])
	if o["type"] == "recharge":
		u["cents"] += o["cents"]
		o["state"] = "used"
	elif o["type"] == "vip":
		start = max(time.time(), int(u["vip_deadline"]))
		u["vip_deadline"] = str(int(start) + SEED["vip"]["days"] * 86400)
		o["state"] = "used"


def own_unpaid(req):
	"""(user, order) for the order_id sent, or (None, failure)."""
	u, o = req.user, ORDERS.get(req.get("order_id").strip())
	if not u:
		return None, fail(NOT_LOGGED_IN, code=0)
	if not o or o["user_id"] != u["id"]:
		return None, fail("订单不存在", code=0)
	if o["state"] != "unpaid":
		return None, fail("订单已支付", code=0)
	return u, o


def new_order(u, kind, cents, target="", state="unpaid"):
	o = {"id": "%d" % (20150000 + int(next_id("order"))), "user_id": u["id"], "type": kind, "cents": cents,
		"target": target, "state": state}
	ORDERS[o["id"]] = o
	return o


@route("POST", API, r"/v1/problem/buildorder")
def build_order(req):
	u, kind = req.user, req.get("type")
	if not u:
		return fail(NOT_LOGGED_IN, code=0)
	if kind == "vip":
		o = new_order(u, kind, int(SEED["vip"]["price"]) * 100)
	elif kind == "recharge":
		try:
			cents = round(float(req.get("amount")) * 100)
		except ValueError:
			cents = 0
		if cents < 100:
			return fail("充值金额不能少于1元", code=0)
		o = new_order(u, kind, cents)
	elif kind in ("expert", "testing"):
		target = req.get("professor_id" if kind == "expert" else "testing_id").strip()
		item = next((x for x in SEED["professors" if kind == "expert" else "tests"] if x["id"] == target), None)
		if not item:
			return fail("服务不存在", code=0)
		held = next((o for o in ORDERS.values() if o["user_id"] == u["id"] and o["type"] == kind
			and o["target"] == target and o["state"] == "paid"), None)
		cents = round(float(item["promotion_price"] or 0) * 100 * (0.8 if is_vip(u) else 1))
		if not held and cents == 0:
			held = new_order(u, kind, 0, target, "paid")
		if held:
			return fail("订单已支付，可直接使用", PAID_UNUSED, data={"id": held["id"]})
		o = new_order(u, kind, cents, target)
	else:
		return fail("订单类型不正确", code=0)
	return ok(code=1, order_id=o["id"], amount=yuan(o["cents"]))


@route("POST", API, r"/v1/accountpay/payment")
def account_pay(req):
	u, o = own_unpaid(req)
	if not u:
		return o
	target = req.get("professor_id") or req.get("test_id") or req.get("testing_id")
	if o["type"] == "recharge" or (target and target != o["target"]):
		return fail("订单与服务不符", code=0)
	if u["cents"] < o["cents"]:
		return fail("余额不足", code=0)
	u["cents"] -= o["cents"]
	pay_order(o)
	return ok(code=1, user_money="%.2f" % (u["cents"] / 100))


@route("POST", API, r"/v1/unionnotice/wxpayreceive")
def wx_pay_receive(req):
	u, o = own_unpaid(req)
	if not u:
		return o
	if req.get("respCode") != "00":
		return fail("支付未完成", code=0)
	pay_order(o)
	return ok(code=1)


@route("POST", API, r"/v1/unionpay/completepayment")
def complete_payment(req):
	u, o = own_unpaid(req)
	if not u:
		return o
	# WebViewActivity loads this with loadData: no '#', '%' or single quotes in it.
	page = ('<html><head><meta charset="utf-8"></head><body onload="document.forms[0].submit()">'
		'<form action="http://%s/gateway/api/frontTransReq.do" method="post">'
		'<input type="hidden" name="orderId" value="%s"><input type="hidden" name="txnAmt" value="%d">'
		'<input type="hidden" name="frontUrl" value="%s"><input type="submit" type="hidden"></form></body></html>'
		% (PAYHOST, o["id"], o["cents"], FRONT_URL))
	return ok(item=page)


@route("GET,POST", PAYHOST, r"/gateway/api/frontTransReq\.do")
def bank_page(req):
	o = ORDERS.get(req.get("orderId"))
	state = "订单不存在" if not o else ("未支付" if o["state"] == "unpaid" else "已支付")
	page = '<html><head><meta charset="utf-8"><title>银联在线支付</title></head><body><h3>银联在线支付</h3><p>订单 %s：%s</p></body></html>'
	return Raw(200, "text/html; charset=utf-8", (page % (html.escape(req.get("orderId")), state)).encode())


@route("GET", None, r"/_bank/pay")
def bank_pay(req):
	o = ORDERS.get(req.get("order_id").strip())
	if not o or o["state"] != "unpaid":
		return fail("订单不存在或已支付")
	pay_order(o)
	return ok(errmsg="支付成功", redirect="%s?orderId=%s&respCode=00" % (FRONT_URL, o["id"]))


# ---------------------------------------------------------------- news
# The news tabs (hot, idea = type 1, class = type 2), topics, an article's detail and its body as an
# HTML page on api.news-site.example, and comments per article with their author. Lists newest first.

NEWS_PAGE = 3
NEWS = [dict(n, foucs="1", comment_count=0) for n in SEED["news"]]     # foucs (sic): listed on the tabs
NEWS.sort(key=lambda n: int(n["create_time"]), reverse=True)
NEWS_FILTERS = {"foucs": "foucs", "hot": "is_hot", "type": "type", "topic": "topic_id"}
NEWS_COMMENTS = {}     # news id -> [{id, user_id, content, create_time}], oldest first
IDS["comment"] = 0


def news_out(n):
	return dict(n, comment_count=str(n["comment_count"]))


def paged(req, rows):
	page = max(req.int("page", 1), 1)
	return ok(item=rows[(page - 1) * NEWS_PAGE:page * NEWS_PAGE], total=len(rows))


def find_news(nid):
	return next((n for n in NEWS if n["id"] == nid), None)


@route("GET", API, r"/v1/news")
def news_list(req):
	rows = [n for n in NEWS if all(n[f] == req.get(k) for k, f in NEWS_FILTERS.items() if k in req.args)]
	return paged(req, [news_out(n) for n in rows])


@route("GET", API, r"/v1/topic")
def topic_list(req):
	return paged(req, SEED["topics"])


@route("GET", API, r"/v1/news/([^/]*)")
def news_detail(req, nid):
	n = find_news(nid)
	return ok(**news_out(n)) if n else fail("资讯不存在")


@route("GET,POST", API, r"/v1/news/([^/]*)/comment")
def news_comment(req, nid):
	n = find_news(nid)
	if not n:
		return fail("资讯不存在")
	if req.method == "GET":
		rows = []
		for c in reversed(NEWS_COMMENTS.get(nid, [])):
			u = next(u for u in USERS.values() if u["id"] == c["user_id"])
			rows.append(dict(c, object="news", object_id=nid, score="0", praise="0", status="1",
				avatar=u["avatar"], nickname=u["nickname"] or u["mobile"]))
		return paged(req, rows)
	u = req.user
	if not u:
		return fail(NOT_LOGGED_IN)
	content = req.get("content").strip()
	if not content:
		return fail("评论内容不能为空")
	NEWS_COMMENTS.setdefault(nid, []).append({"id": next_id("comment"), "user_id": u["id"], "content": content,
		"create_time": str(int(time.time()))})
	n["comment_count"] += 1
	return ok(errmsg="评论成功")


@route("GET", "api.news-site.example", r"/v1/news/([^/]*)/html")
def news_page(req, nid):
	n = find_news(nid)
	if not n:
		return Raw(404, "text/html; charset=utf-8", "<html><body><p>资讯不存在</p></body></html>".encode())
	page = ('<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
		'<title>%s</title></head><body>%s</body></html>') % (html.escape(n["title"]), n["content"])
	return Raw(200, "text/html; charset=utf-8", page.encode())


# ---------------------------------------------------------------- tests
# Tests come from the seed (items become item_list keyed "1".."n"). Follows per user in FOLLOWS
# ({user id: {"expert": [ids], "testing": [ids]}}, the same dict the experts' follows and
# follow/list use); a test's fans_count is its seed count plus its followers. Attempts: {id,
# user_id, testing_id, create_time (unix seconds, unique per user and test: the report finds the
# attempt by it), answers {item no: "a,c"}, test_status "1" unfinished / "2" finished, score,
# pay_status}. last_item_no is the 0-based index of the first unanswered item.

ATTEMPTS = {}
IDS["attempt"] = 0
TEST_PAGE = 6
HISTORY_PAGE = 10
ANSWERED = "回答成功"                # TestDetailActivity compares this text exactly
SAMPLE_SITE = "api.sample-site.example"


def seed_test(tid):
	return next((t for t in SEED["tests"] if t["id"] == tid), None)


def followers(tid):
	return sum(1 for f in FOLLOWS.values() if tid in f.get("testing", []))


def test_row(t, u):
	row = {k: v for k, v in t.items() if k != "items"}
	row["follow"] = "1" if u and t["id"] in FOLLOWS.get(u["id"], {}).get("testing", []) else "0"
	row["fans_count"] = str(int(t["fans_count"]) + followers(t["id"]))
	return row


def is_paid_test(t):
	return float(t["promotion_price"] or 0) > 0


def own_attempt(req, u):
	a = ATTEMPTS.get(req.get("testing_test_id").strip())
	tid = req.get("testing_id").strip()
	return a if a and a["user_id"] == u["id"] and (not tid or tid == a["testing_id"]) else None


def next_item(a, items):
	return next((i for i, x in enumerate(items) if x["no"] not in a["answers"]), len(items))


def attempt_row(a):
	t = seed_test(a["testing_id"])
	return {"id": a["id"], "user_id": a["user_id"], "testing_id": a["testing_id"],
		"last_item_no": str(next_item(a, t["items"])), "create_time": a["create_time"],
		"create_date": time.strftime("%Y-%m-%d %H:%M", time.localtime(int(a["create_time"]))),
		"last_time": a["last_time"], "pay_status": a["pay_status"], "test_status": a["test_status"],
		"status": "1", "title": t["title"], "content": t["breif"]}


@route("GET", API, r"/v1/testing/list")
def testing_list(req):
	u, grade, rank = req.user, req.int("grade"), req.get("rank").strip()
	tests = [t for t in SEED["tests"] if not grade or int(t["grade"]) == grade]
	if rank in ("0", "1"):
		tests.sort(key=lambda t: int(t["rank"]), reverse=rank == "0")
	page = max(req.int("page", 1), 1)
	return ok(item=[test_row(t, u) for t in tests[(page - 1) * TEST_PAGE:page * TEST_PAGE]], total=len(tests))


@route("POST", API, r"/v1/testing/follow")
def testing_follow(req):
	u, t = req.user, seed_test(req.get("testing_id").strip())
	if not u:
		return fail(NOT_LOGGED_IN)
	if not t:
		return fail("测评不存在")
	mine = follows(u)["testing"]
	if t["id"] not in mine:
		mine.append(t["id"])
	return ok(errmsg="关注成功", data=int(test_row(t, u)["fans_count"]))


@route("POST", API, r"/v1/testing/start")
def testing_start(req):
	u = req.user
	if not u:
		return fail(NOT_LOGGED_IN)
	if req.get("testing_test_id").strip():
		a = own_attempt(req, u)
		if not a:
			return fail("测评记录不存在")
		if a["test_status"] == "2":
			return fail("该测评已完成")
	else:
		t = seed_test(req.get("testing_id").strip())
		if not t:
			return fail("测评不存在")
		paid = is_paid_test(t)
		if paid and not use_order(u, req.get("order_id").strip(), "testing", t["id"]):
			return fail("请先购买该测评")
		created = int(time.time())
		while any(a["user_id"] == u["id"] and a["testing_id"] == t["id"] and a["create_time"] == str(created) for a in ATTEMPTS.values()):
			created += 1
		a = {"id": next_id("attempt"), "user_id": u["id"], "testing_id": t["id"], "create_time": str(created),
			"last_time": str(created), "answers": {}, "test_status": "1", "score": 0, "pay_status": "1" if paid else "0"}
		ATTEMPTS[a["id"]] = a
	items = seed_test(a["testing_id"])["items"]
	return ok(item_count=str(len(items)), item_list={str(n): x for n, x in enumerate(items, 1)}, **attempt_row(a))


@route("POST", API, r"/v1/testing/answer")
def testing_answer(req):
	u = req.user
	if not u:
		return fail(NOT_LOGGED_IN)
	a = own_attempt(req, u)
	if not a:
		return fail("测评记录不存在")
	if a["test_status"] == "2":
		return fail("该测评已完成")
	items = seed_test(a["testing_id"])["items"]
	item = next((x for x in items if x["no"] == req.get("index").strip()), None)
	if not item:
		return fail("题目不存在")
	chosen = sorted(set(c.strip() for c in req.get("answer").split(",") if c.strip()))
	if not chosen:
		return fail("请先选择答案")
	if any(not item.get(c) for c in chosen):
		return fail("没有这个选项")
	if item["type"] == "0" and len(chosen) > 1:
		return fail("单选题只能选一个答案")
	a["answers"][item["no"]] = ",".join(chosen)
	a["last_time"] = str(int(time.time()))
	if len(a["answers"]) == len(items):
		a["test_status"] = "2"
		a["score"] = sum(int(x.get(c + "s") or 0) for x in items for c in a["answers"][x["no"]].split(","))
	return ok(errmsg=ANSWERED)


@route("GET", API, r"/v1/testing/history")
def testing_history(req):
	u = req.user
	if not u:
		return fail(NOT_LOGGED_IN)
	mine = [a for a in reversed(list(ATTEMPTS.values())) if a["user_id"] == u["id"]]
	page = max(req.int("page", 1), 1)
	return ok(item=[attempt_row(a) for a in mine[(page - 1) * HISTORY_PAGE:page * HISTORY_PAGE]], total=len(mine))


@route("GET", SAMPLE_SITE, r"/v1/testing/report")
@route("GET", API, r"/v1/testing/report")
def testing_report(req):
	u, created = req.user, req.get("create_time").strip()
	created = created[:-len("/html")] if created.endswith("/html") else created      # the app glues /html onto it
	a = u and next((a for a in ATTEMPTS.values() if a["user_id"] == u["id"] and a["testing_id"] == req.get("testing_id")
		and a["create_time"] == created), None)
	if not u or req.get("user_id", u["id"]) != u["id"]:
		body = "<p>请先登录</p>"
	elif not a:
		body = "<p>没有找到该测评记录</p>"
	elif a["test_status"] != "2":
		body = "<p>该测评尚未完成</p>"
	else:
		t = seed_test(a["testing_id"])
		rows = []
		for x in t["items"]:
			picks = "、".join("%s（%s分）" % (html.escape(x[c]), x.get(c + "s") or "0") for c in a["answers"][x["no"]].split(","))
			rows.append("<li>%s<br>您的选择：%s</li>" % (html.escape(x["title"]), picks))
		full = sum(int(x["score"] or 0) for x in t["items"])
		body = "<h3>%s</h3><p>测评时间：%s</p><p>总分：%d分（满分%d分）</p><ol>%s</ol>" % (html.escape(t["title"]),
			attempt_row(a)["create_date"], a["score"], full, "".join(rows))
	page = '<!DOCTYPE html><html><head><meta charset="utf-8"><title>测评结果</title></head><body>%s</body></html>' % body
	return Raw(200, "text/html; charset=utf-8", page.encode())


# ---------------------------------------------------------------- questions and experts
# Professors (seed; identity 0 expert, 1 scholar; status 1 listed, 10000 is customer service) with
# their fans and comments; problems (questions) with their messages; the expert's side of a
# question is the stand-in-only /_expert/answer. Follows are kept per user in
# FOLLOWS = {user_id: {"expert": [professor ids], "testing": [test ids]}}, for follow/list
# (object "1" experts, "0" tests) to list. A problem's status: "0" open, "1" finished (rated);
# is_slove 1 once answered. A paid professor is asked only with a paid, unused order (use_order).

PROFESSORS = {p["id"]: dict(p) for p in SEED["professors"]}
COMMENTS = []       # newest last: {id, professor_id, problem_id, user_id, nickname, avatar, content, score, time}
PROBLEMS = {}       # id -> {id, user_id, professor_id, type, status, is_slove, order_id, city, grade, child_id, create_date, messages}
IDS.update(problem=0, message=0, comment=0, push=0)
SERVICE = "10000"
LIST_PAGE = 6       # professors, comments, history: the app pages on only while a page holds more than 5
THREAD_PAGE = 10


def now_date(t=None):
	return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(t))


def follows(u):
	return FOLLOWS.setdefault(u["id"], {"expert": [], "testing": []})


def professor_row(p, u):
	return dict(p, follow=1 if u and p["id"] in follows(u)["expert"] else 0)


@route("GET", API, r"/v1/professor/professor")
def professor_list(req):
	u = req.user
	if req.get("id"):
		p = PROFESSORS.get(req.get("id").strip())
		return ok(**professor_row(p, u)) if p else fail("专家不存在")
	identity, grade, province, rank = req.get("identity", "0"), req.get("grade"), req.get("province"), req.get("rank")
	rows = [p for p in PROFESSORS.values() if p["status"] == "1" and p["identity"] == identity
		and (grade in ("", "-1", "0") or p["grade"] == grade) and (not province or p["province"] == province)]
	if rank in ("0", "1"):
		rows.sort(key=lambda p: int(p["rank"]), reverse=rank == "0")
	page = max(req.int("page", 1), 1)
	return ok(item=[professor_row(p, u) for p in rows[(page - 1) * LIST_PAGE:page * LIST_PAGE]])


@route("POST", API, r"/v1/professor/(\w+)/follow")
def professor_follow(req, pid):
	u, p = req.user, PROFESSORS.get(pid)
	if not u:
		return fail(NOT_LOGGED_IN)
	if not p:
		return fail("专家不存在")
	mine = follows(u)["expert"]
	if pid in mine:
		mine.remove(pid)
	else:
		mine.append(pid)
	p["fans_count"] = str(int(p["fans_count"]) + (1 if pid in mine else -1))
	return ok(follow=1 if pid in mine else 0, fans_count=p["fans_count"])


@route("GET", API, r"/v1/professor/(\w+)/comment")
def professor_comments(req, pid):
	if pid not in PROFESSORS:
		return fail("专家不存在")
	rows = [c for c in reversed(COMMENTS) if c["professor_id"] == pid]
	page = max(req.int("page", 1), 1)
	return ok(item=[{"id": c["id"], "user_id": c["user_id"], "object": "professor", "object_id": pid,
		"problem_id": c["problem_id"], "nickname": c["nickname"], "avatar": c["avatar"], "content": c["content"],
		"score": c["score"], "praise": "0", "status": "1", "create_date": now_date(c["time"]), "create_time": str(int(c["time"]))}
		for c in rows[(page - 1) * LIST_PAGE:page * LIST_PAGE]])


@route("POST", API, r"/v1/professor/(\w+)/comment")
def professor_comment(req, pid):
	u = req.user
	if not u:
		return fail(NOT_LOGGED_IN)
	if pid not in PROFESSORS:
		return fail("专家不存在")
	content = req.get("content").strip()
	score = req.get("score", "5")
	if not content:
		return fail("请输入评价内容")
	if score not in ("5", "3", "1"):
		return fail("评分不正确")
	p = PROBLEMS.get(req.get("problem_id").strip())
	if req.get("problem_id"):
		if not p or p["user_id"] != u["id"] or p["professor_id"] != pid:
			return fail("问题不存在")
		if not p["is_slove"]:
			return fail("专家还没有回答，暂时不能评价")
		if p["status"] != "0":
			return fail("问题已结束")
		p["status"] = "1"
		for m in PUSH:
			if m["problem_id"] == p["id"]:
				m["problem_status"] = "1"
	COMMENTS.append({"id": next_id("comment"), "professor_id": pid, "problem_id": p["id"] if p else "", "user_id": u["id"],
		"nickname": u["nickname"] or u["mobile"][:3] + "****" + u["mobile"][-4:], "avatar": u["avatar"],
		"content": content, "score": score, "time": time.time()})
	PROFESSORS[pid]["comment_count"] = str(int(PROFESSORS[pid]["comment_count"]) + 1)
	return ok(errmsg="评价成功")


def problem_text(p):
	first = p["messages"][0]
	return "[图片]" if first["img_url"] else "[语音]" if first["video_url"] else first["content"]


def new_message(p, user_id, avatar, content="", img_url="", video_url="", video_times=""):
	m = {"id": next_id("message"), "problem_id": p["id"], "user_id": user_id, "professor_id": p["professor_id"],
		"child_id": p["child_id"], "type": p["type"], "content": content, "avatar": avatar, "img_url": img_url,
		"video_url": video_url, "video_times": video_times if video_url else "", "create_date": now_date(),
		"city": p["city"], "status": p["status"]}
	p["messages"].append(m)
	return m


@route("POST", API, r"/v1/problem/create")
def problem_create(req):
	u = req.user
	if not u:
		return fail(NOT_LOGGED_IN)
	f = req.files.get("filedata")
	if f and not f[2]:
		return fail("没有收到文件")
	voice = bool(f) and (f[0].endswith(".mp3") or f[1].startswith("audio"))
	content = "" if f else req.get("content").strip()
	if not f and not content:
		return fail("请输入问题内容")
	if req.get("problem_id"):
		p = PROBLEMS.get(req.get("problem_id").strip())
		if not p or p["user_id"] != u["id"]:
			return fail("问题不存在")
		if p["status"] != "0":
			return fail("问题已结束")
	else:
		prof_id = req.get("professor_id").strip()
		prof = PROFESSORS.get(prof_id)
		if prof_id and not prof:
			return fail("专家不存在")
		if prof and float(prof["promotion_price"] or 0) > 0 and not use_order(u, req.get("order_id").strip(), "expert", prof_id):
			return fail("请先购买向Ta提问的服务")
		child = next((c for c in u["children"] if c["is_default"] == "1"), {"id": "", "grade": "0"})
		city = req.get("city")
		p = {"id": next_id("problem"), "user_id": u["id"], "professor_id": prof_id, "type": "pay" if prof else "free",
			"status": "0", "is_slove": 0, "order_id": req.get("order_id").strip(), "city": "" if city == "null" else city,
			"grade": child["grade"], "child_id": child["id"], "create_date": now_date(), "messages": []}
		PROBLEMS[p["id"]] = p
	if not f:
		m = new_message(p, u["id"], u["avatar"], content=content)
	elif voice:
		m = new_message(p, u["id"], u["avatar"], video_url=store_file(f[2], "audio/mpeg", "mp3"), video_times=req.get("video_times"))
	else:
		jpeg = f[2][:2] == b"\xff\xd8"
		m = new_message(p, u["id"], u["avatar"], img_url=store_file(f[2], "image/jpeg" if jpeg else "image/png", "jpg" if jpeg else "png"))
	# A new problem answers with its own id, a message in a thread with the message's.
	return ok(**dict(m, id=p["id"] if len(p["messages"]) == 1 else m["id"]))


@route("GET", API, r"/v1/problem/list")
def problem_list(req):
	u, p = req.user, PROBLEMS.get(req.get("problem_id").strip())
	if not u:
		return fail(NOT_LOGGED_IN)
	# Someone else's problem is readable once it was rated (from the expert's comments), with its asker's id.
	if not p or not (p["user_id"] == u["id"] or (p["status"] == "1" and req.get("user_id") == p["user_id"])):
		return fail("问题不存在")
	if req.get("is_message") == "1" and p["user_id"] == u["id"]:
		for m in PUSH:
			if m["problem_id"] == p["id"]:
				m["status"] = 1
	total, page = len(p["messages"]), req.int("page")
	rows = p["messages"][max(total - (page + 1) * THREAD_PAGE, 0):max(total - page * THREAD_PAGE, 0)]
	out = ok(pageNum=max((total + THREAD_PAGE - 1) // THREAD_PAGE, 1), slove=rows, is_slove=p["is_slove"])
	if p["professor_id"]:
		out["professorInfo"] = professor_row(PROFESSORS[p["professor_id"]], u)
	return out


@route("GET", API, r"/v1/problem/history")
def problem_history(req):
	u = req.user
	if not u:
		return fail(NOT_LOGGED_IN)
	page = max(req.int("page", 1), 1)
	mine = [p for p in reversed(list(PROBLEMS.values())) if p["user_id"] == u["id"]]
	keys = ("id", "user_id", "child_id", "type", "city", "status", "grade", "create_date", "professor_id")
	return ok(item=[dict({k: p[k] for k in keys}, content=p["messages"][0]["content"], img_url=p["messages"][0]["img_url"],
		video_url=p["messages"][0]["video_url"], timeout="") for p in mine[(page - 1) * LIST_PAGE:page * LIST_PAGE]])


@route("POST", None, r"/_expert/answer")
def expert_answer(req):
	"""The expert's (or customer service's) side: problem_id, content[, professor_id for a free question]."""
	p, content, prof_id = PROBLEMS.get(req.get("problem_id").strip()), req.get("content").strip(), req.get("professor_id").strip()
	if not p:
		return fail("问题不存在")
	if p["status"] != "0":
		return fail("问题已结束")
	if not content:
		return fail("缺少 content")
	if p["professor_id"] and prof_id not in ("", p["professor_id"]) or not (p["professor_id"] or prof_id in PROFESSORS):
		return fail("该问题不由这位专家回答")
	p["professor_id"] = p["professor_id"] or prof_id
	m = new_message(p, "0", PROFESSORS[p["professor_id"]]["avatar"], content=content)
	p["is_slove"] = 1
	PUSH.append({"id": next_id("push"), "user_id": p["user_id"], "problem_id": p["id"], "message": content,
		"create_date": m["create_date"], "problem_status": p["status"], "problem_content": problem_text(p), "status": 0})
	return ok(data=m)


# ---------------------------------------------------------------- settings and help
# Ratings of the app (user/mark: each user's latest mark, 0..100 in tens), feedback (each user's,
# under "" for a visitor: the form is offered logged out too), My follows (follow/list: object "1"
# experts, "0" tests, from FOLLOWS, the latest follow first, pages from 1) and the terms page that
# StateMentActivity loads.

MARKS = {}          # user id -> latest mark
FEEDBACK = {}       # user id ("" logged out) -> [{content, time}]
FOLLOW_PAGE = 6     # MyFollowsActivity pages on only while a page holds more than 5


@route("GET", API, r"/v1/user/mark")
def user_mark(req):
	u, mark = req.user, req.get("mark").strip()
	if not u:
		return fail(NOT_LOGGED_IN)
	if not mark.isdigit() or int(mark) > 100 or int(mark) % 10:
		return fail("评分不正确")
	MARKS[u["id"]] = int(mark)
	return ok(errmsg="评分成功")


@route("POST", API, r"/v1/user/feedback")
def user_feedback(req):
	u, content = req.user, req.get("content")
	if not content.strip():
		return fail("请输入反馈内容")
	FEEDBACK.setdefault(u["id"] if u else "", []).append({"content": content, "time": int(time.time())})
	return ok(errmsg="提交成功")


@route("GET", API, r"/v1/follow/list")
def follow_list(req):
	u, kind = req.user, req.get("object").strip()
	if not u:
		return fail(NOT_LOGGED_IN)
	if kind not in ("0", "1"):
		return fail("关注类型不正确")
	mine = FOLLOWS.get(u["id"], {}).get("expert" if kind == "1" else "testing", [])
	rows = [dict(PROFESSORS[i], follow=1) if kind == "1" else test_row(seed_test(i), u) for i in reversed(mine)]
	page = max(req.int("page", 1), 1)
	return ok(item=rows[(page - 1) * FOLLOW_PAGE:page * FOLLOW_PAGE], total=len(rows))


@route("GET", "api.terms-host.example", r"/terms\.html")
def terms(req):
	page = ('<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
		'<title>服务声明</title></head><body><h3>两个橙子服务声明</h3>'
		'<p>1. 专家与状元的回答仅供参考，不能代替医疗、法律等专业意见。</p>'
		'<p>2. 请勿在提问中透露孩子的真实姓名、学校、住址等隐私信息。</p>'
		'<p>3. 付费提问在24小时内没有得到回答的，所付款项退回您的账户余额。</p>'
		'<p>4. 用户发布的内容不得违反法律法规，违者平台有权删除并停止服务。</p></body></html>')
	return Raw(200, "text/html; charset=utf-8", page.encode())


# ---------------------------------------------------------------- HTTP plumbing

class Handler(BaseHTTPRequestHandler):
	protocol_version = "HTTP/1.1"

	def parse_request(self):
		# GET values travel unencoded, so a space inside the target splits the request line.
		words = self.raw_requestline.rstrip(b"\r\n").split(b" ")
		if len(words) > 3 and words[-1].startswith(b"HTTP/"):
			self.raw_requestline = b" ".join([words[0], b"%20".join(words[1:-1]), words[-1]]) + b"\r\n"
		return super().parse_request()

	def handle(self):
		try:
			super().handle()
		except (ConnectionResetError, BrokenPipeError):
			pass                                    # the client went away with a kept-alive connection

	def log_message(self, fmt, *args):
		msg = fmt % args
		try:
			msg = msg.encode("latin-1").decode("utf-8")
		except UnicodeError:
			pass
		sys.stderr.write("%s %s\n" % (self.log_date_time_string(), msg))

	def do_GET(self):
		length = int(self.headers.get("Content-Length") or 0)
		body = self.rfile.read(length) if length else b""
		target = self.path.encode("latin-1")       # back to the bytes sent (raw UTF-8 allowed)
		if b"://" in target:
			hostport, _, rest = target.split(b"://", 1)[1].partition(b"/")
			target = b"/" + rest
		else:
			hostport = (self.headers.get("Host") or "").encode("latin-1")
		host = hostport.decode("latin-1").rsplit(":", 1)[0].lower()
		if host in ("", "127.0.0.1", "localhost"):
			host = API
		path, _, query = target.partition(b"?")
		path = path.decode("utf-8", "replace")
		try:
			with LOCK:
				req = Req(self.command, host, path, query, self.headers, body)
				res = self.dispatch(req)
		except Exception as e:
			traceback.print_exc()
			res = json_raw(500, fail("服务器错误: %s" % e, 500))
		if not isinstance(res, Raw):
			res = json_raw(200, res)
		self.send_response(res.status)
		self.send_header("Content-Type", res.ctype)
		self.send_header("Content-Length", str(len(res.data)))
		for k, v in res.headers.items():
			self.send_header(k, v)
		self.end_headers()
		if self.command != "HEAD":
			self.wfile.write(res.data)

	do_POST = do_PUT = do_DELETE = do_HEAD = do_GET

	def dispatch(self, req):
		for methods, host, rx, fn in ROUTES:
			m = rx.fullmatch(req.path)
			if m and (host is None or host == req.host) and req.method in methods | ({"HEAD"} if "GET" in methods else set()):
				return fn(req, *m.groups())
		return json_raw(404, fail("没有这个接口: %s %s%s" % (req.method, req.host, req.path), 404))


def main():
	port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("TWOORANGES_STUB_PORT", "18080"))
	server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
	server.daemon_threads = True
	print("stand-in server on 127.0.0.1:%d (%d routes)" % (port, len(ROUTES)), flush=True)
	try:
		server.serve_forever()
	except KeyboardInterrupt:
		pass


if __name__ == "__main__":
	main()
