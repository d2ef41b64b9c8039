#!/usr/bin/env python3
"""Local stand-in for the app's remote services (accounts, cloud shelf sync, documents, catalogue,
article data, comments, update check, images, journal QR info, web home, OCR, image search, words).

Start: python3 stubs/server/server.py [PORT [ADDRESS]]   (listens on 127.0.0.1 port 80 unless given)
The app's JVM gets a hosts file mapping every host named in the app's code to 127.0.0.1, so every
request lands here; requests are routed by path. All answers are worked out from the data set in
data/ (catalogue.json, articles.json, site.json, dictionary.json); accounts registered, tokens,
cloud records, comments and praise are kept in state/state.json (created at run time; delete the
state/ folder to start clean).

Catalogue data query form (fixed; the server and agencylibrary.data.* both follow it):
  GET http://api2.vendor.example/v20/api/db/<TABLE>?filter=<expr>&start=<n>&length=<m>[&order=<Field> asc|desc]
  (ServerAddr.ROOT_URL + TABLE). start is 0-based; length is the number of rows wanted.
  <expr> is empty (all rows) or one or more terms joined by " and "; a term is "<Field> eq <value>"
  (exact) or "<Field> like <pattern>". In a pattern "?" matches one character and "*" any run; a
  pattern without ?/* matches as a substring (a keyword search is "BookTitle like <keyword>"). The
  whole filter value is URL-encoded (UTF-8) by the client.
  Reply (always JSON, HTTP 200): {"Count": <number of all matching rows>, "Start": <start>,
  "ErrorCode": 0, "ErrorMessage": "", "Rows": [{"Type": "<TABLE>", "Id": "<row id>",
  "Cells": [{"Name": "...", "Value": "..."}]}]}. Every Value is a string (never null).
  An unknown table gives {"Count":0,"Start":0,"ErrorCode":1,"ErrorMessage":"unknown table","Rows":[]}
  (a term that cannot be read gives ErrorCode 2). Default order is the data file's order; order
  sorts by that field (numerically when both values are numbers).
  Tables (cells; filters the app sends):
    YNKX_BOOKINFO books: BookNo, BookTitle, Creator, PublishDate (yyyyMMdd), Publisher, PublicationPlace,
      ISBN, Price, PageNo, Size, BookCategoryCode; "BookCategoryCode eq <NavigationCode>", "BookTitle like <kw>"
    YNKX_BOOKCLASS book classes: NavigationCode, SequenceNumber, SubColumn2, SubColumn3, SubjectName
    YNKX_BOOKCHAPTER chapters: BookNo, Title@CN, ChapterStartPage, ChapterEndPage; "BookNo eq <BookNo>"
    YNKX_CACMINFO journals: Id, NewYearIssue (yyyyII), SpecialCode, Title, AgricultureProject;
      "AgricultureProject eq <AgricultureProject>", "Title like <kw>"
    YNKX_CACMCLASS journal classes: AgricultureProject, Classification
    YNKX_CACMISSUE issues: Id, Year (4 chars), Issue (2 chars), YearIssue (yyyyII); "Id eq <journal Id>"
    YNKX_CACM articles: Id, YearIssue, Title@CN, FileName, Summary@CN, Creator, PublishDate;
      "Id eq <journal Id> and YearIssue eq <yyyyII>"
    YNKX_CACV videos: Id, ShowName, ColumnName, Duration, BroadCastDate, ShowInfo, SubjectCode (A or B);
      "SubjectCode eq A|B", "ShowName like <kw>"
    YNKX_PICINDEX picture sets: PicIndexID, PicFormat, PicIndexNum, PicIndexTheme, SubjectName,
      PicIndexThemeIntroduce, PicIndexThemeKeyWords, SubjectCode; "SubjectCode eq <Code>", "PicIndexTheme like <kw>"
    YNKX_PICCLASS picture classes: Code, Subject
    YNKX_PIC pictures: BelongsPicIndexID, PicFileName, PicID; "BelongsPicIndexID eq <PicIndexID>"
    YNKX_OHTWCLASS Q&A classes (LEVEL 1) and questions (LEVEL 2, CODE = class CODE + 3 digits): CODE, IMG,
      LEVEL, NAME, SEQ, INTRODUCTION; "LEVEL eq 1", "LEVEL eq 2", "LEVEL eq 2 and CODE like <class CODE>*",
      "LEVEL eq 2 and NAME like <kw>"
    YNKX_OHTW answers (CODE = question CODE + one character): CODE, NAME, ArticleContent; "CODE like <question CODE>?"
  Images (placeholder pictures; any path under /ynkx/, /covers/ or /notice/ answers an image):
    book cover http://media.vendor.example/ynkx/CACB/jpg/<BookNo>.jpg and http://library.example/covers/jpg/<BookNo>.jpg;
    journal cover http://media.vendor.example/ynkx/CACM/fm/small/<Id>/<Id><NewYearIssue>.jpg and
    http://covers.example/ynkx/CACM/fm/small/...; video thumbnail http://media.vendor.example/ynkx/CACV/jpg/<Id>.jpg;
    picture http://library.example/ynkx/PIC/<PicIndexID>/m_<PicFileName>; picture-set cover
    http://media.vendor.example/ynkx/PIC/<PicIndexID>.jpg; Q&A: the IMG cell is a full URL
    on image.vendor.example.

Article data (/data/<type>[/<id>]?fields=..&filter=..&order=..[&page=N], the CnkiServerData host and
api.library.example): filter terms "<prop> eq <value>" joined by and/or/not, read left to right ("not" =
"and not"). eq means "contains" (case-insensitive; any author for dc:creator); the namespace property
"subject" searches title, keywords and abstract, "fulltext" also the full text. Any namespace prefix
other than "dc" is accepted and echoed. Order by a field asc|desc ("subject" = relevance: hits of the
filter words); unknown fields keep the data order. Pages of 10 records (page 1 = no page parameter).
"literatures" covers journals, mastertheses, doctortheses, conferences, newspapers, referencebooks.
The app's own documents are article records too, made from the catalogue: types YNKX_CACB (id BookNo:
title, author, publisher as source, date) and YNKX_CACM (id FileName: title, author, journal as source,
date, abstract as description), so /data/YNKX_CACB/B0001 gives the record of the shelf's instance
"YNKX_CACB:B0001".

Documents: .teb/.caj files are UTF-8 text, pages split by form feed, lines starting "# " are headings.
"""
import colorsys, hashlib, io, json, os, re, secrets, struct, subprocess, sys, tempfile, threading
import time, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote_plus, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
def load(name):
    with open(os.path.join(HERE, 'data', name), encoding='utf-8') as f:
        return json.load(f)
CAT, ARTICLES, SITE, DICT = load('catalogue.json'), load('articles.json'), load('site.json'), load('dictionary.json')
STATE_FILE = os.path.join(HERE, 'state', 'state.json')
CLOUD, MEDIA, COVERS = 'http://cloud.vendor.example/mdlmngr', 'http://media.vendor.example/ynkx', 'http://covers.example/ynkx'
LIT_TYPES = ('journals', 'mastertheses', 'doctortheses', 'conferences', 'newspapers', 'referencebooks')
ERR_TOKEN, ERR_LOGIN, ERR_NODOC, ERR_UNPAID, QR_UNKNOWN = -5001, -1003, -5002, -5005, -6
PAGE = 10
LOCK = threading.RLock()

def now():
    return time.strftime('%Y-%m-%d %H:%M:%S')

# ---------- state (accounts registered here, tokens, cloud records, comments, praise) ----------
def load_state():
    try:
        with open(STATE_FILE, encoding='utf-8') as f:
            return json.load(f)
    except (OSError, ValueError):
        return {'users': {}, 'tokens': {}, 'records': {}, 'comments': json.loads(json.dumps(SITE['comments'])), 'praise': {}}
STATE = load_state()

def save_state():
    os.makedirs(os.path.dirname(STATE_FILE), exist_ok=True)
    with open(STATE_FILE + '.tmp', 'w', encoding='utf-8') as f:
        json.dump(STATE, f, ensure_ascii=False)
    os.replace(STATE_FILE + '.tmp', STATE_FILE)

def account(name):
    return STATE['users'].get(name) or SITE['accounts'].get(name)

def refused():
    return {'result': False, 'errorcode': ERR_TOKEN, 'message': '用户令牌无效，请重新登录'}

# ---------- catalogue ----------
def rows(table):
    return CAT[table]['rows']

def like(pattern, value):
    if '*' not in pattern and '?' not in pattern:
        return pattern.lower() in value.lower()
    rx = ''.join('.' if c == '?' else '.*' if c == '*' else re.escape(c) for c in pattern)
    return re.fullmatch(rx, value, re.I | re.S) is not None

def num_key(v):
    try:
        return (0, float(v), '')
    except (TypeError, ValueError):
        return (1, 0, str(v))

def catalogue(table, q):
    if table not in CAT:
        return {'Count': 0, 'Start': 0, 'ErrorCode': 1, 'ErrorMessage': 'unknown table', 'Rows': []}
    terms = []
    for t in re.split(r'\s+and\s+(?=\S+\s+(?:eq|like)\s)', q.get('filter', '').strip()) if q.get('filter', '').strip() else []:
        m = re.fullmatch(r'(\S+)\s+(eq|like)\s+(.*)', t.strip(), re.S)
        if not m:
            return {'Count': 0, 'Start': 0, 'ErrorCode': 2, 'ErrorMessage': 'bad filter term: ' + t, 'Rows': []}
        terms.append(m.groups())
    found = [r for r in rows(table) if all((r.get(f, '') == v) if op == 'eq' else like(v, r.get(f, '')) for f, op, v in terms)]
    order = q.get('order', '').split()
    if order and order[0] in CAT[table]['rows'][0]:
        found.sort(key=lambda r: num_key(r[order[0]]), reverse=len(order) > 1 and order[1].lower() == 'desc')
    start = int(q.get('start') or 0)
    page = found[start:start + int(q['length'])] if q.get('length') else found[start:]
    return {'Count': len(found), 'Start': start, 'ErrorCode': 0, 'ErrorMessage': '',
            'Rows': [{'Type': table, 'Id': r[CAT[table]['id']], 'Cells': [{'Name': k, 'Value': v} for k, v in r.items()]} for r in page]}

def one(table, **kw):
    return next((r for r in rows(table) if all(r.get(k) == v for k, v in kw.items())), None)

# ---------- article data (/data/...) ----------
def own_documents():
    journal = lambda i: one('YNKX_CACMINFO', Id=i)['Title']
    books = [{'id': b['BookNo'], 'type': 'YNKX_CACB', 'dc:title': b['BookTitle'], 'dc:creator': [b['Creator']], 'dc:source': b['Publisher'],
              'dc:publisher': b['Publisher'], 'dc:date': '%s-%s-%s' % (b['PublishDate'][:4], b['PublishDate'][4:6], b['PublishDate'][6:])}
             for b in rows('YNKX_BOOKINFO')]
    return books + [{'id': a['FileName'], 'type': 'YNKX_CACM', 'dc:title': a['Title@CN'], 'dc:creator': [a['Creator']], 'dc:source': journal(a['Id']),
                     'dc:date': a['PublishDate'], 'ns:year': a['YearIssue'][:4], 'ns:issue': a['YearIssue'][4:], 'dc:description': a['Summary@CN']}
                    for a in rows('YNKX_CACM')]
ARTICLES += own_documents()

def prop_key(p):
    return p if p.startswith('dc:') or ':' not in p else 'ns:' + p.split(':', 1)[1]

def text_of(r, key):
    v = r.get(key, '')
    return ' '.join(v) if isinstance(v, list) else str(v)

def hit(r, prop, value):
    key = prop_key(prop)
    keys = {'ns:subject': ['dc:title', 'dc:subject', 'dc:description'],
            'ns:fulltext': ['dc:title', 'dc:subject', 'dc:description', 'ns:fulltext']}.get(key, [key])
    return any(value.lower() in text_of(r, k).lower() for k in keys)

def data_api(typ, rid, q):
    recs = [r for r in ARTICLES if r['type'] == typ or (typ == 'literatures' and r['type'] in LIT_TYPES)]
    if rid:
        recs = [r for r in recs if r['id'] == rid]
    f = q.get('filter', '').strip()
    parts = re.split(r'\s+(and|or|not)\s+(?=\S+\s+eq\s)', f) if f else []   # term, rel, term, rel, term ...
    terms = [re.fullmatch(r'(\S+)\s+eq\s+(.*)', t.strip(), re.S) for t in parts[::2]]
    values = [m[2] for m in terms if m]
    def match(r):
        res = None
        for rel, m in zip([None] + parts[1::2], terms):
            ok = m is not None and hit(r, m[1], m[2])
            res = ok if rel is None else (res and ok) if rel == 'and' else (res or ok) if rel == 'or' else (res and not ok)
        return res
    if terms:
        recs = [r for r in recs if match(r)]
    order = q.get('order', '').split()
    if order:
        key = prop_key(order[0])
        if key == 'ns:subject':
            sk = lambda r: sum(text_of(r, k).count(v) for v in values for k in ('dc:title', 'dc:subject', 'dc:description'))
        elif any(key in r for r in recs):
            sk = lambda r: num_key(r.get(key, ''))
        else:
            sk = None
        if sk:
            recs.sort(key=sk, reverse=len(order) > 1 and order[1] == 'desc')
    page = int(q.get('page') or 1)
    fields = [x for x in q.get('fields', '').split(',') if x] or [k for k in ARTICLES[0] if k not in ('id', 'type')]
    def entries(r):
        out = []
        for fld in fields:
            key = fld if fld == 'dc:source@py' else prop_key(fld)
            for v in (r[key] if isinstance(r.get(key), list) else [r[key]] if key in r else []):
                py = fld == 'dc:source@py'
                out.append({'rdfProperty': 'dc:source' if py else fld, 'value': str(v), 'lang': 'py' if py else 'zh'})
        return out
    return {'recordCount': len(recs), 'store': [{'instance': r['type'] + ':' + r['id'], 'data': entries(r)} for r in recs[(page - 1) * PAGE:page * PAGE]]}

# ---------- documents ----------
EXT = {'YNKX_CACB': 'teb', 'YNKX_CACM': 'caj', 'YNKX_CACV': 'mp4', 'YNKX_PIC': 'jpg', 'issue': 'caj'}
def documents():
    d = {('YNKX_CACB', r['BookNo']): r['BookTitle'] for r in rows('YNKX_BOOKINFO')}
    d.update({('YNKX_CACM', r['FileName']): r['Title@CN'] for r in rows('YNKX_CACM')})
    d.update({('YNKX_CACV', r['Id']): r['ShowName'] for r in rows('YNKX_CACV')})
    d.update({('YNKX_PIC', r['BelongsPicIndexID'] + '-' + r['PicID']): r['PicFileName'] for r in rows('YNKX_PIC')})
    d.update({('issue', r['Id'] + r['YearIssue']): r['Id'] + r['YearIssue'] for r in rows('YNKX_CACMISSUE')})
    return d
DOCS = documents()

def doc_text(typ, fid):
    if typ == 'YNKX_CACB':
        b = one('YNKX_BOOKINFO', BookNo=fid)
        pages = ['# %s\n\n作者：%s\n%s，%s年\n\n本书介绍%s方面的实用技术，适合基层农技人员和种养殖户阅读。'
                 % (b['BookTitle'], b['Creator'], b['Publisher'], b['PublishDate'][:4], b['BookTitle'])]
        for c in (r for r in rows('YNKX_BOOKCHAPTER') if r['BookNo'] == fid):
            t = c['Title@CN'].split(' ', 1)[1]
            pages.append('# %s\n\n%s是%s的重要环节。本章结合生产实际，讲解关键技术要点。\n\n一、基本要求\n掌握%s的基本原理，因地制宜地安排生产。'
                         % (c['Title@CN'], t, b['BookTitle'], t))
            pages.append('%s（续）\n\n二、操作要点\n按照技术规程操作，做好记录，及时发现问题。\n\n三、注意事项\n新技术应先小面积试验，再推广应用。' % t)
        return '\f'.join(pages)
    if typ == 'YNKX_CACM':
        a = one('YNKX_CACM', FileName=fid)
        j = one('YNKX_CACMINFO', Id=a['Id'])
        head = '# %s\n\n%s\n%s %s年第%s期\n\n# 摘要\n%s' % (a['Title@CN'], a['Creator'], j['Title'], a['YearIssue'][:4], a['YearIssue'][4:], a['Summary@CN'])
        return '\f'.join([head,
                          '# 1 引言\n\n%s是当前生产中关注的技术问题。本文总结多年试验示范结果。' % a['Title@CN'],
                          '# 2 技术要点\n\n2.1 准备工作\n做好物资和人员准备。\n\n2.2 实施方法\n按技术规程分步实施，注意关键时期的管理。',
                          '# 3 结论\n\n该技术简便易行，增产增效明显，值得推广。'])
    if typ == 'issue':
        j = one('YNKX_CACMINFO', Id=fid[:-6])
        arts = [a for a in rows('YNKX_CACM') if a['Id'] == fid[:-6] and a['YearIssue'] == fid[-6:]]
        toc = '# %s %s年第%s期\n\n本期目录：\n%s' % (j['Title'], fid[-6:-2], fid[-2:], '\n'.join(a['Title@CN'] for a in arts))
        return '\f'.join([toc] +
                         ['# %s\n\n%s\n\n%s' % (a['Title@CN'], a['Creator'], a['Summary@CN']) for a in arts])

def zi(name):   # fixed dates keep the bytes the same across requests (resumed downloads)
    z = zipfile.ZipInfo(name, (2018, 1, 1, 0, 0, 0))
    z.compress_type = zipfile.ZIP_DEFLATED
    return z

def epub(typ, fid):
    pages = doc_text(typ, fid).split('\f')
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w') as z:
        z.writestr(zipfile.ZipInfo('mimetype', (2018, 1, 1, 0, 0, 0)), 'application/epub+zip')
        z.writestr(zi('META-INF/container.xml'), '<?xml version="1.0"?>'
                   '<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles>'
                   '<rootfile full-path="content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>')
        items = ''.join('<item id="p%d" href="p%d.xhtml" media-type="application/xhtml+xml"/>' % (i, i) for i in range(len(pages)))
        spine = ''.join('<itemref idref="p%d"/>' % i for i in range(len(pages)))
        z.writestr(zi('content.opf'), '<?xml version="1.0" encoding="UTF-8"?>'
                   '<package xmlns="http://www.idpf.org/2007/opf" version="2.0" unique-identifier="id">'
                   '<metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>%s</dc:title>'
                   '<dc:identifier id="id">%s</dc:identifier><dc:language>zh</dc:language></metadata>'
                   '<manifest>%s</manifest><spine>%s</spine></package>' % (xml_escape(DOCS[(typ, fid)]), fid, items, spine))
        for i, p in enumerate(pages):
            body = ''.join('<h1>%s</h1>' % xml_escape(l[2:]) if l.startswith('# ') else '<p>%s</p>' % xml_escape(l) for l in p.split('\n') if l)
            z.writestr(zi('p%d.xhtml' % i), '<?xml version="1.0" encoding="UTF-8"?><html xmlns="http://www.w3.org/1999/xhtml">'
                       '<head><title>%d</title></head><body>%s</body></html>' % (i, body))
    return buf.getvalue()

def doc_bytes(typ, fid, ext):
    if ext == 'epub':
        return epub(typ, fid)
    if typ == 'YNKX_PIC':
        return png(320, 240, typ + fid)
    if typ == 'YNKX_CACV':
        title = DOCS[(typ, fid)].encode()
        return struct.pack('>I', 24) + b'ftypisom\0\0\0\x01isommp41' + struct.pack('>I', 8 + len(title)) + b'free' + title
    return doc_text(typ, fid).encode('utf-8')

def doc_url(typ, fid, ext=None):
    return '%s/files/%s/%s.%s' % (CLOUD, typ, quote(fid), ext or EXT[typ])

def pagecount(typ, fid):
    return doc_text(typ, fid).count('\f') + 1 if EXT[typ] in ('teb', 'caj') else 1

# ---------- images ----------
def png(w, h, key):
    d = hashlib.md5(key.encode()).digest()
    fg = bytes(int(c * 255) for c in colorsys.hsv_to_rgb(d[0] / 255, 0.65, 0.8))
    bg = bytes(int(c * 255) for c in colorsys.hsv_to_rgb(d[0] / 255, 0.12, 0.97))
    shape, raw = d[1] % 3, []
    for y in range(h):
        if shape == 0:   # circle
            r, dy = min(w, h) * 0.35, y + 0.5 - h / 2
            half = (r * r - dy * dy) ** 0.5 if abs(dy) < r else -1
            x0, x1 = (int(w / 2 - half), int(w / 2 + half)) if half >= 0 else (0, 0)
        elif shape == 1:  # rectangle
            x0, x1 = (int(w * 0.2), int(w * 0.8)) if 0.2 * h <= y < 0.8 * h else (0, 0)
        else:             # triangle pointing up
            v = (y + 0.5) / h
            x0, x1 = (int(w * (0.5 - (v - 0.15) / 1.75)), int(w * (0.5 + (v - 0.15) / 1.75))) if 0.15 <= v <= 0.85 else (0, 0)
        raw.append(b'\0' + bg * x0 + fg * (x1 - x0) + bg * (w - x1))
    chunk = lambda t, b: struct.pack('>I', len(b)) + t + b + struct.pack('>I', zlib.crc32(t + b) & 0xffffffff)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(b''.join(raw), 6)) + chunk(b'IEND', b'')

def image_for(path):
    m = re.search(r'_(\d+)x(\d+)\.\w+$', path)
    w, h = (min(int(m[1]), 2000), min(int(m[2]), 2000)) if m else (320, 240) if '/PIC/' in path or '/CACV/' in path else (96, 96) if '/OHTW/' in path else (120, 160)
    return png(max(w, 1), max(h, 1), path)

def describe_image(b):
    fmt, w, h = '未知', 0, 0
    if b[:8] == b'\x89PNG\r\n\x1a\n':
        fmt, (w, h) = 'PNG', struct.unpack('>II', b[16:24])
    elif b[:4] == b'GIF8':
        fmt, (w, h) = 'GIF', struct.unpack('<HH', b[6:10])
    elif b[:2] == b'BM':
        fmt, (w, h) = 'BMP', (abs(x) for x in struct.unpack('<ii', b[18:26]))
    elif b[:2] == b'\xff\xd8':
        fmt, i = 'JPEG', 2
        while i + 9 < len(b) and b[i] == 0xff:
            marker, size = b[i + 1], struct.unpack('>H', b[i + 2:i + 4])[0]
            if marker in (0xc0, 0xc1, 0xc2, 0xc3, 0xc5, 0xc6, 0xc7, 0xc9, 0xca, 0xcb, 0xcd, 0xce, 0xcf):
                h, w = struct.unpack('>HH', b[i + 5:i + 9])
                break
            i += 2 + size
    return ('<html><body><h3>图片信息</h3><p>格式：%s</p><p>宽度：%d 像素</p><p>高度：%d 像素</p><p>大小：%d 字节</p></body></html>'
            % (fmt, w, h, len(b)))

def pdf(title):
    text = ' '.join(title.encode('ascii', 'replace').decode().replace('\\', '').replace('(', '').replace(')', '').split())
    stream = ('BT /F1 20 Tf 60 760 Td (%s) Tj 0 -40 Td /F1 12 Tf (Local reference copy, one page.) Tj ET' % text).encode()
    objs = [b'<< /Type /Catalog /Pages 2 0 R >>', b'<< /Type /Pages /Kids [3 0 R] /Count 1 >>',
            b'<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>',
            b'<< /Length %d >>\nstream\n' % len(stream) + stream + b'\nendstream', b'<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>']
    out, offs = b'%PDF-1.4\n', []
    for i, o in enumerate(objs, 1):
        offs.append(len(out))
        out += b'%d 0 obj\n' % i + o + b'\nendobj\n'
    xref = len(out)
    out += b'xref\n0 %d\n0000000000 65535 f \n' % (len(objs) + 1) + b''.join(b'%010d 00000 n \n' % o for o in offs)
    return out + b'trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n' % (len(objs) + 1, xref)

# ---------- uploads, OCR, words ----------
def upload(body, ctype):
    m = re.search(r'boundary="?([^";]+)"?', ctype or '')
    if 'multipart/form-data' in (ctype or '') and m:
        parts = [p for p in body.split(b'--' + m[1].encode())[1:] if not p.startswith(b'--')]
        parts = [p.partition(b'\r\n\r\n') for p in parts]
        for head, _, content in sorted(parts, key=lambda p: b'filename=' not in p[0]):
            return content[:-2] if content.endswith(b'\r\n') else content
    return body

def ocr(img):
    langs = subprocess.run(['tesseract', '--list-langs'], capture_output=True, text=True).stdout.split()
    with tempfile.NamedTemporaryFile(suffix='.img') as f:
        f.write(img)
        f.flush()
        r = subprocess.run(['tesseract', f.name, 'stdout', '-l', 'chi_sim+eng' if 'chi_sim' in langs else 'eng'], capture_output=True, timeout=120)
    return None if r.returncode else r.stdout.decode('utf-8', 'replace').strip()

def xml_escape(s):
    return s.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;').replace('"', '&quot;')

def segment(text):
    longest, i, out = max(map(len, DICT)), 0, []
    while i < len(text):
        run = re.match(r'[A-Za-z0-9]+', text[i:])   # a run of Latin letters/digits is one word
        n = len(run[0]) if run else next((n for n in range(min(longest, len(text) - i), 1, -1) if text[i:i + n] in DICT), 1)
        out.append((i, text[i:i + n]))
        i += n
    return [(p, w) for p, w in out if not w.isspace()]

def seg_xml(text, index):
    segs = ''.join('<seg pos="%d"%s>%s</seg>' % (p, ' selected="1"' if p <= index < p + len(w) else '', xml_escape(w)) for p, w in segment(text))
    return '<?xml version="1.0" encoding="utf-8"?><words>%s</words>' % segs

def dict_xml(word):
    item = lambda it: '<item>%s</item>' % ''.join('<%s>%s</%s>' % (k, xml_escape(v), k) for k, v in it.items())
    tabs = ''.join('<tab name="%s"><word>%s</word></tab>' % (tab, ''.join(map(item, items))) for tab, items in DICT.get(word, {}).items())
    return '<?xml version="1.0" encoding="utf-8"?><dictionary word="%s">%s</dictionary>' % (xml_escape(word), tabs)

# ---------- cloud records (/info/get|add|update) ----------
INFO_NAMES, IDS, SKIP = ('classification', 'myfavorites', 'note'), ('recid', 'itemid'), ('usertoken', 'username', 'name')
def info(op, req, user):
    if req.get('name') not in INFO_NAMES:
        return {'result': False, 'errorcode': -1, 'message': 'unknown name'}
    recs = STATE['records'].setdefault(user, {}).setdefault(req['name'], [])
    fields = {k: v for k, v in req.items() if k not in SKIP}
    if op == 'get':
        def sel(r):
            for k in IDS + ('deleted',):
                if fields.get(k) not in (None, '') and str(r.get(k)) != str(fields[k]):
                    return False
            t = fields.get('time') or ''
            return not t.startswith('>=') or r['time'] >= t[2:]
        keys = list(dict.fromkeys([k for k in fields] + ['time']))
        return {'result': True, 'updatetime': now(), 'data': [{k: r.get(k) for k in keys} for r in recs if sel(r)]}
    stamp = now()
    lst = lambda v: v if isinstance(v, list) else [v]
    for recid in lst(fields.get('recid')):
        for itemid in lst(fields.get('itemid')):
            r = next((r for r in recs if r.get('recid') == recid and r.get('itemid') == itemid), None)
            if r is None:
                r = {'recid': recid, 'itemid': itemid, 'deleted': 0}
                recs.append(r)
            r.update({k: (int(v) if k == 'deleted' else v) for k, v in fields.items() if k not in IDS + ('time',)})
            r['time'] = stamp
    save_state()
    return {'result': True, 'time': stamp}

# ---------- cloud POST endpoints ----------
def cloud_post(path, req):
    users, tokens = STATE['users'], STATE['tokens']
    user = tokens.get(req.get('usertoken')) if isinstance(req, dict) else None
    if path == '/users/chkusername':
        name = req.get('username', '')
        return {'result': True, 'existuser': account(name) is not None} if name else {'result': False, 'message': '用户名不能为空'}
    if path == '/users/register':
        name, pwd = req.get('username', ''), req.get('password', '')
        if not name or not pwd:
            return {'result': False, 'message': '用户名和密码不能为空'}
        if account(name):
            return {'result': False, 'message': '用户名已存在'}
        users[name] = {'password': pwd, 'email': req.get('email', ''), 'balance': 0.0, 'ticket': 0.0}
        save_state()
        return {'result': True}
    if path == '/users/login':
        a = account(req.get('username', ''))
        if not a or a['password'] != req.get('password'):
            return {'result': False, 'errorcode': ERR_LOGIN, 'message': '用户名或密码错误'}
        token = secrets.token_hex(16)
        tokens[token] = req['username']
        save_state()
        return {'result': True, 'usertoken': token}
    if path == '/download/getepubstatus':
        return {'result': True, 'data': [{'status': 1, 'epuburl': doc_url(d['typeid'], d['fileid'], 'epub') + '?format=epub'}
                                         if '%s:%s' % (d.get('typeid'), d.get('fileid')) in SITE['epub'] else {'status': 0} for d in req]}
    if path == '/image/getnotice':
        sizes = [(int(s.get('width', 0)), int(s.get('height', 0))) for s in req] or [(700, 1000)]
        if len(sizes) < 2:
            sizes.append(sizes[0][::-1])
        n = SITE['notices'][0]
        return {'result': True, 'data': [{'imgsrc': 'http://image.vendor.example/notice/%s_%dx%d.png' % (n['id'], w, h), 'backcolor': n['backcolor']} for w, h in sizes]}
    if path in ('/comment/count', '/comment/praisecount'):
        src = STATE['comments'] if path == '/comment/count' else STATE['praise']
        return {'result': True, 'data': [len(src.get('%s:%s' % (d.get('typeid'), d.get('fileid')), [])) for d in req]}
    if path == '/comment/get':
        lst = list(reversed(STATE['comments'].get('%s:%s' % (req.get('typeid'), req.get('fileid')), [])))
        start = max(int(req.get('start') or 1), 1) - 1
        return {'result': True, 'data': [dict(c, tablename=req.get('typeid')) for c in lst[start:start + int(req.get('length') or 20)]]}
    # everything below needs a known user token
    if user is None:
        return refused()
    key = '%s:%s' % (req.get('typeid'), req.get('fileid'))
    if path == '/conf/get':
        return {'result': True, 'value': SITE['syncfield']} if req.get('name') == 'syncfield' else {'result': False, 'message': 'unknown name'}
    if path == '/users/logout':
        del tokens[req['usertoken']]
        save_state()
        return {'result': True}
    if path in ('/info/get', '/info/add', '/info/update'):
        return info(path[6:], req, user)
    if path == '/download/chkauthority':
        typ, fid = req.get('typeid'), req.get('fileid')
        if (typ, fid) not in DOCS:
            return {'result': False, 'errorcode': ERR_NODOC}
        price = SITE['prices'].get(key)
        if price is None:
            return {'result': True, 'downurl': doc_url(typ, fid)}
        a = account(user)
        nums = {'price': price, 'pagecount': pagecount(typ, fid), 'userbalance': a['balance'], 'userticket': a['ticket']}
        if a['balance'] + a['ticket'] >= price:
            return dict({'result': True, 'passed': True}, **nums)
        return dict({'result': True, 'passed': False, 'msgcode': -5}, **nums)   # balance short: recharge
    if path == '/download/feefile':
        return {'result': False, 'errorcode': ERR_UNPAID}
    if path == '/comment/add':
        if not req.get('content'):
            return {'result': False, 'message': '评论内容不能为空'}
        lst = STATE['comments'].setdefault(key, [])
        lst.append({'id': str(sum(map(len, STATE['comments'].values())) + 1), 'username': user, 'content': req['content'],
                    'score': int(float(req.get('score') or 0)), 'time': now()})
        save_state()
        return {'result': True}
    if path == '/comment/isshow':
        typ, fid = req.get('typeid'), req.get('fileid')
        return [{'iscompleted': '1', 'fileid': fid, 'filename': DOCS[(typ, fid)], 'filesize': len(doc_bytes(typ, fid, EXT[typ]))}] if (typ, fid) in DOCS else []
    if path == '/comment/haspraised':
        return {'result': True, 'isexist': user in STATE['praise'].get(key, [])}
    if path == '/comment/praise':
        lst = STATE['praise'].setdefault(key, [])
        if user in lst:
            return {'result': False, 'message': '已经赞过了'}
        lst.append(user)
        save_state()
        return {'result': True, 'count': len(lst)}
    return None

def qr_info(q):
    e = SITE['qr'].get(q.get('id', ''))   # the app sends id plain (it decodes the Base64 id of an m=1 code itself)
    if e is None:
        return {'result': False, 'Error': QR_UNKNOWN}
    j, fid = one('YNKX_CACMINFO', Id=e['journal']), e['journal'] + e['yearissue']
    return {'result': True, 'title': j['Title'], 'year': e['yearissue'][:4], 'issue': e['yearissue'][4:], 'cam': e['cam'], 'block': e['block'],
            'validity': e['validity'], 'password': e['password'], 'downloadurl': doc_url('issue', fid), 'filename': fid + '.caj',
            'filesize': len(doc_bytes('issue', fid, 'caj')), 'coverurl': '%s/CACM/fm/small/%s/%s.jpg' % (COVERS, e['journal'], fid)}

def webhome():
    names = [('图书', 'YNKX_BOOKINFO'), ('期刊', 'YNKX_CACMINFO'), ('视频', 'YNKX_CACV'), ('图片', 'YNKX_PICINDEX'), ('问答', 'YNKX_OHTWCLASS')]
    count = lambda t: len([r for r in rows(t) if t != 'YNKX_OHTWCLASS' or r['LEVEL'] == '2'])
    links = ''.join('<li><a href="javascript:void(0)" onclick="window.home.nav(%d)">%s</a>（%d）</li>' % (i, n, count(t)) for i, (n, t) in enumerate(names))
    pdfs = ''.join('<li><a href="http://books.example/Content/pdfresource/%s.pdf">%s</a></li>' % (k, v[0]) for k, v in SITE['pdfs'].items())
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
            '<title>农业知识库</title></head><body><h2>农业知识库</h2><ul>%s</ul><h3>资料下载</h3><ul>%s</ul></body></html>' % (links, pdfs))

# ---------- HTTP ----------
class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def send(self, code, body, ctype='application/json; charset=utf-8', headers=()):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def send_file(self, data, ctype='application/octet-stream'):
        if self.headers.get('Request-Action') == 'FileInfo':   # cajreader DownloadUtility epub mode
            name = self.path.split('?')[0].rsplit('/', 1)[-1]
            url = CLOUD[:-len('/mdlmngr')] + self.path
            return self.send(200, '<?xml version="1.0" encoding="utf-8"?><fileinfo><document><filename>%s</filename><length>%d</length></document>'
                                  '<server><cluster><url>%s</url></cluster></server></fileinfo>' % (name, len(data), xml_escape(url)), 'text/xml; charset=utf-8')
        n, start, end = len(data), 0, len(data) - 1
        m = re.fullmatch(r'bytes=(\d*)-(\d*)', (self.headers.get('Range') or '').strip())
        if m and (m[1] or m[2]):
            start, end = (int(m[1]), int(m[2]) if m[2] else n - 1) if m[1] else (max(n - int(m[2]), 0), n - 1)
        else:
            return self.send(200, data, ctype, [('Accept-Ranges', 'bytes')])
        if start >= n or start > end:
            return self.send(416, b'', ctype, [('Content-Range', 'bytes */%d' % n)])
        end = min(end, n - 1)
        self.send(206, data[start:end + 1], ctype, [('Content-Range', 'bytes %d-%d/%d' % (start, end, n)), ('Accept-Ranges', 'bytes')])

    def body(self):
        if self.headers.get('Transfer-Encoding', '').lower() == 'chunked':
            out = b''
            while True:
                size = int(self.rfile.readline().split(b';')[0], 16)
                out += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    return out
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlsplit(self.path)
        path, q = url.path, {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if path.startswith('/v20/api/db/'):
            return self.send(200, catalogue(path[12:], q))
        m = re.fullmatch(r'/data/([A-Za-z_]+)(?:[/:](.+))?', path)
        if m:
            return self.send(200, data_api(m[1], m[2] and unquote_plus(m[2]), q))
        if path == '/mdlmngr/hotword/get':
            return self.send(200, {'result': True, 'data': ';'.join(SITE['hotwords'].get(url.query, []))})
        if path == '/mdlmngr/qr/journal':
            return self.send(200, qr_info(q))
        if path == '/mdlmngr/webhome.html':
            return self.send(200, webhome(), 'text/html; charset=utf-8')
        m = re.fullmatch(r'/mdlmngr/files/(\w+)/(.+)\.(\w+)', path)
        if m:
            typ, fid, ext = m[1], unquote_plus(m[2]), m[3]
            if (typ, fid) not in DOCS or ext not in (EXT[typ], 'epub') or (ext == 'epub' and '%s:%s' % (typ, fid) not in SITE['epub']):
                return self.send(404, {'result': False, 'errorcode': ERR_NODOC}, headers=[('StatusCodeEx', str(ERR_NODOC))])
            if '%s:%s' % (typ, fid) in SITE['prices'] or ('usertoken' in q and q['usertoken'] not in STATE['tokens']):
                return self.send(403, refused() if 'usertoken' in q else {'result': False, 'errorcode': ERR_UNPAID}, headers=[('StatusCodeEx', '403')])
            ctype = {'jpg': 'image/png', 'mp4': 'video/mp4', 'epub': 'application/epub+zip'}.get(ext, 'application/octet-stream')
            return self.send_file(doc_bytes(typ, fid, ext), ctype)
        if re.match(r'/(ynkx|covers|notice)/', path):
            return self.send_file(image_for(path), 'image/png')
        if path == '/download/viewercloud_android.xml':
            u = SITE['update']
            return self.send(200, '<?xml version="1.0" encoding="utf-8"?><update><version-name>%s</version-name><version-code>%d</version-code>'
                                  '<url>http://viewer.vendor.example/download/%s</url><info>%s</info></update>'
                             % (u['version-name'], u['version-code'], u['file'], xml_escape(u['info'])), 'text/xml; charset=utf-8')
        if path == '/download/' + SITE['update']['file']:
            return self.send_file(('placeholder package of version %s\n' % SITE['update']['version-name']).encode(), 'application/vnd.android.package-archive')
        m = re.fullmatch(r'/Content/pdfresource/(.+)\.pdf', path)
        if m and m[1] in SITE['pdfs']:
            return self.send_file(pdf(SITE['pdfs'][m[1]][1]), 'application/pdf')
        if path == '/swords/default.aspx' and q.get('r') == 'SWORDSSEG':
            return self.send(200, seg_xml(q.get('words', ''), int(q.get('index') or 0)), 'text/xml; charset=utf-8')
        if path == '/link/redirect.aspx' and q.get('r') == 'SWORDS':
            return self.send(200, dict_xml(q.get('words', '')), 'text/xml; charset=utf-8')
        self.send(404, {'result': False, 'message': 'not found'})

    def do_POST(self):
        url = urlsplit(self.path)
        path, raw = url.path, self.body()
        if path == '/ocronline/gettext.ashx':
            text = ocr(upload(raw, self.headers.get('Content-Type')))
            if text is None:
                return self.send(400, {'result': False, 'message': 'image unreadable'})
            return self.send(200, text.encode('utf-16'), 'text/plain; charset=utf-16')   # with BOM, as new String(b, "utf-16") reads it
        if path == '/cajpost.ashx':
            return self.send(200, describe_image(upload(raw, self.headers.get('Content-Type'))), 'text/html; charset=utf-8')
        if path == '/OAuth/OAuth/Token':
            return self.send(200, {'access_token': secrets.token_hex(16), 'token_type': 'bearer', 'expires_in': '86400'})
        if path.startswith('/mdlmngr/'):
            try:
                text = raw.decode('utf-8')
            except UnicodeDecodeError:
                text = raw.decode('latin-1')
            try:
                req = json.loads(text) if text.strip() else {}
            except ValueError:
                return self.send(400, {'result': False, 'message': 'body is not JSON'})
            try:
                with LOCK:
                    ans = cloud_post(path[8:], req)
            except (AttributeError, KeyError, TypeError, ValueError) as e:
                return self.send(400, {'result': False, 'message': 'bad request: %s' % e})
            if ans is not None:
                return self.send(200, ans)
        self.send(404, {'result': False, 'message': 'not found'})

if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 80
    ThreadingHTTPServer((sys.argv[2] if len(sys.argv) > 2 else '127.0.0.1', port), Handler).serve_forever()
