#!/usr/bin/env python3
"""Writes the data the program reads at its start and on the main menu into src/main/assets.

Run from anywhere: python3 src/main/assets-src/make_assets.py
Every file is a plain placeholder made from what the code reads; nothing of the real product's data.
Plists are binary (com.welronix.util.PropertyList reads only those). Images are solid shapes: PNGs are
written here; loadScreen.jpg and silence.ogg are committed binaries made once with libjpeg and oggenc,
and are only checked for here.
"""
import datetime
import importlib
import math
import os
import plistlib
import re
import struct
import sys
import zlib

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'assets')
W, H = 1280, 720  # the layout's design size; every animation is laid out for it

FILES = {}  # logical resource name -> file in assets (the layout's file map)
HOOKS = {}  # file name -> functions of the parts (PARTS) that add to its object before it is written
# The data of each part of the program, one module each beside this script: it writes its own files in write() and
# adds to shared ones (store.plist, menu_main.animation, ...) through @hook(name).
PARTS = ('game_end', 'menu_screens', 'circuits', 'servers', 'shop', 'multiplayer')


def hook(name):
	def register(function):
		HOOKS.setdefault(name, []).append(function)
		return function
	return register


def write(name, data):
	with open(os.path.join(ASSETS, name), 'wb') as f:
		f.write(data)


def plist(name, obj, logical=True):
	for function in HOOKS.get(name, ()):
		function(obj)
	write(name, plistlib.dumps(obj, fmt=plistlib.FMT_BINARY))
	if logical:
		FILES[name] = name


# ---- images: one small solid PNG per colour; many logical names may share one file

def png(rgb, w=8, h=8):
	def chunk(kind, data):
		return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
	row = b'\0' + bytes(rgb) * w
	return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
			+ chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


COLOURS = {
	'ph_white.png': (255, 255, 255),  # font page, glows
	'ph_bar.png': (24, 32, 48),  # top bar, nav bars
	'ph_panel.png': (44, 54, 72),  # menus, dialogs, tabs
	'ph_button.png': (40, 110, 200),  # a button, up
	'ph_button_down.png': (20, 55, 110),  # pressed
	'ph_button_disabled.png': (105, 105, 105),  # disabled
	'ph_button_selected.png': (225, 140, 30),  # selected
	'ph_button_grey.png': (80, 90, 100),  # a secondary button, up
	'ph_energy.png': (60, 180, 75),  # energy bar
	'ph_exp.png': (150, 90, 210),  # experience bar, level
	'ph_logo.png': (180, 35, 35),  # the logo
	'ph_icon.png': (230, 190, 40),  # stars, badges, icons
	'ph_tile.png': (90, 90, 90),  # backgrounds
	'ph_lane.png': (200, 160, 110),  # the alley's texture
	'missingimage.png': (255, 0, 255),  # art the code names but nothing here draws
}
IMAGES = {  # names the code asks for (".ctx" ones resolve to ".png") -> colour file
	'font_plain_24.png': 'ph_white.png',
	'store_background_tile.png': 'ph_tile.png',
	'star_gold_large.png': 'ph_icon.png',
	'google_controller_icon_multiplayer.png': 'ph_icon.png',
	# the pause screen's challenge reward, by reward type
	'currency_ticket_small.png': 'ph_icon.png', 'currency_pin_small_rotated.png': 'ph_icon.png',
	'text_exp.png': 'ph_exp.png', 'energy_bolt.png': 'ph_energy.png',
	'profileImage_P1.png': 'ph_icon.png', 'ballicon_house.png': 'ph_button.png',  # the player's picture on the score card
}
for base, down in (('button_achievements', 'button_achievements_down'), ('button_leaderboards', 'button_leaderboards_down')):
	for name in (base, base + '_basic'):
		IMAGES[name + '.png'] = 'ph_button.png'
	for name in (down, down + '_basic'):
		IMAGES[name + '.png'] = 'ph_button_down.png'


def write_images():
	for name, rgb in COLOURS.items():
		write(name, png(rgb))
		FILES[name] = name
	FILES.update(IMAGES)


# ---- binaries made once (see the docstring)

JAVA = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'java')
SOUNDS = sorted({m for d, _, fs in os.walk(JAVA) for f in fs if f.endswith('.java')  # every sound the code names
	for m in re.findall(r'"([\w-]+\.ogg)"', open(os.path.join(d, f), encoding='utf-8').read())})


def check_binaries():
	for name in ('loadScreen.jpg', 'silence.ogg'):
		if not os.path.exists(os.path.join(ASSETS, name)):
			print('missing committed binary: ' + name)
	FILES['loadScreen.jpg'] = 'loadScreen.jpg'
	for name in SOUNDS:  # one second of silence stands for every sound the start, menu and a throw play
		FILES[name] = 'silence.ogg'


# ---- font: BMFont binary v5 as com.welronix.ui.Font reads it; every glyph is a filled rectangle

def bfnt(face, size, page):
	def chunk(code, data):
		return struct.pack('<BI', code, len(data)) + data

	def string(s):
		return struct.pack('<I', len(s)) + s.encode()
	cap, xh, desc = 17, 12, 5
	glyphs, mapping = b'', b''
	chars = [chr(c) for c in range(32, 127)]
	for i, c in enumerate(chars):
		if c == ' ':
			top, h = 0, 0
		elif c.islower() and c not in 'bdfhklt':
			top, h = cap - xh, xh + (desc if c in 'gjpqy' else 0)
		elif c in '.,_':
			top, h = cap - 3, 3
		elif c in '-~=+*':
			top, h = cap - 10, 3
		else:
			top, h = 0, cap
		w = 0 if c == ' ' else (5 if c in "il.,:;!'|" else 11)
		advance = 7 if c == ' ' else w + 3
		glyphs += struct.pack('<4H2hf4hB', 0, 0, w, h, 1, top - cap, advance, 1, top - cap, w, h, 0)  # y from the baseline
		mapping += struct.pack('<Hh', ord(c), i)
	mappings = struct.pack('<Bh', 0, len(chars)) + mapping + struct.pack('<Bhh', 1, 1, chars.index('?'))
	return (b'BMF\x05' + chunk(1, struct.pack('<f', size) + string(face))
			+ chunk(2, struct.pack('<5f', 28, cap + 3, -desc - 2, cap, xh))
			+ chunk(3, b'\x01' + string(page)) + chunk(4, glyphs) + chunk(6, mappings))


# ---- models: "CMdliP" version 1 as com.welronix.ui.objects.ModelFile reads it (little-endian)

def cmdl(vertices, triangles, normals=True):
	"""vertices: (x, y, z[, u, v]) in metres; with normals, format 7 (position, normal, texture), else 1."""
	scale = 1 / 1000.0
	data = b''
	for v in vertices:
		data += struct.pack('<3h', *[round(c / scale) for c in v[:3]])
		if normals:
			data += struct.pack('<3h2h', 0, 32767, 0, round(v[3] * 4096), round(v[4] * 4096))
	index = 'B' if len(vertices) <= 256 else 'H'
	indices = b''.join(struct.pack('<3' + index, *t) for t in triangles)
	return (b'CMdliP' + struct.pack('<HHffHi', 1, 7 if normals else 1, scale, 1 / 4096.0, len(vertices), 3 * len(triangles))
			+ data + indices)


def quads(rects):
	"""Flat rectangles (x0, x1, y, z0, z1) facing up; returns vertices and triangles."""
	vertices, triangles = [], []
	for x0, x1, y, z0, z1 in rects:
		n = len(vertices)
		vertices += [(x0, y, z0, 0, 0), (x1, y, z0, 1, 0), (x1, y, z1, 1, 1), (x0, y, z1, 0, 1)]
		triangles += [(n, n + 1, n + 2), (n, n + 2, n + 3)]
	return vertices, triangles


def prism(radius, y0, y1, sides):
	"""An upright prism with caps, standing for a pin or a ball."""
	vertices = [(0, y0, 0, 0.5, 0.5), (0, y1, 0, 0.5, 0.5)]
	for i in range(sides):
		a = 2 * math.pi * i / sides
		x, z = radius * math.cos(a), radius * math.sin(a)
		vertices += [(x, y0, z, i / sides, 0), (x, y1, z, i / sides, 1)]
	triangles = []
	for i in range(sides):
		b0, t0, b1, t1 = 2 + 2 * i, 3 + 2 * i, 2 + 2 * ((i + 1) % sides), 3 + 2 * ((i + 1) % sides)
		triangles += [(b0, t0, t1), (b0, t1, b1), (0, b1, b0), (1, t0, t1)]
	return vertices, triangles


# The pins' shaders (ShaderManager's standard and gilded lighting) in their plainest GLSL ES form.
SHADERS = {'pixel_light.vs': """attribute vec4 cs_Vertex;
attribute vec3 cs_Normal;
attribute vec2 cs_MultiTexCoord0;
uniform mat4 cs_ModelViewProjectionMatrix;
varying vec2 uv;
varying float light;
void main()
{
	gl_Position = cs_ModelViewProjectionMatrix * cs_Vertex;
	uv = cs_MultiTexCoord0;
	light = 0.6 + 0.4 * max(cs_Normal.y, 0.0);
}
""", 'pixel_light.fs': """precision mediump float;
uniform sampler2D texture;
varying vec2 uv;
varying float light;
void main()
{
	gl_FragColor = texture2D(texture, uv) * vec4(vec3(light), 1.0);
}
""", 'goldpin.vs': """attribute vec4 cs_Vertex;
attribute vec3 cs_Normal;
uniform mat4 cs_ModelViewProjectionMatrix;
varying float light;
void main()
{
	gl_Position = cs_ModelViewProjectionMatrix * cs_Vertex;
	light = 0.6 + 0.4 * max(cs_Normal.y, 0.0);
}
""", 'goldpin.fs': """precision mediump float;
uniform vec4 pba_diffuseColor;
varying float light;
void main()
{
	gl_FragColor = pba_diffuseColor * vec4(vec3(light), 1.0);
}
"""}


def write_models():
	lane_length, lane_width, gutter = 19.157, 1.0414, 0.2413
	edge = lane_width / 2 + gutter
	models = {
		'alley.cmdl': quads([(-lane_width / 2, lane_width / 2, 0, 5, -lane_length - 1),
			(-edge - 3, edge + 3, -0.01, 8, -lane_length - 2)]),
		'pin.cmdl': prism(0.06, 0, 0.381, 8),
		'ball.cmdl': prism(0.108, -0.108, 0.108, 8),
	}
	for name, (vertices, triangles) in models.items():
		write(name, cmdl(vertices, triangles))
		FILES[name] = name
	# The physics' gutter: a trough across the gutter's width, from behind the foul line to the pit.
	half, depth, far = gutter / 2, 0.1, -lane_length - 1
	profile = [(-half, 0), (-half / 2, -depth), (half / 2, -depth), (half, 0)]
	vertices = [(x, y, z) for z in (2, far) for x, y in profile]
	triangles = [t for i in range(3) for t in ((i, i + 1, i + 5), (i, i + 5, i + 4))]
	write('physics_gutter.cmdl', cmdl(vertices, triangles, normals=False))
	FILES['physics_gutter.cmdl'] = 'physics_gutter.cmdl'
	# The block (house) oil pattern's friction map: a 32x32 L8 "CTEX" texture; OilPattern cubes value/255
	# into the lane's friction factor. Heavier oil (lower values) down the middle, drier toward the edges.
	rows = bytes(min(255, 150 + 12 * abs(x - 16)) for x in range(32)) * 32
	write('block_map.ctx', b'CTEX' + struct.pack('>6i', 6, 8, 32, 32, 32, 32) + rows)
	FILES['block_map.ctx'] = 'block_map.ctx'
	for name, source in SHADERS.items():
		write(name, source.encode())
		FILES[name] = name
	# An atlas with no sprites over a white page ("ATLS", big-endian).
	atlas = b'ATLS' + struct.pack('>iI', 1, 12) + b'ph_white.png' + struct.pack('>i', 0)
	write('particles.atlas', atlas)
	FILES['particles.atlas'] = 'particles.atlas'


# ---- game data

def write_game_data():
	plist('messages_en.plist', logical=False, obj={  # the strings StringFetcher.getStringFetcher("messages") gives out
		'CSMarketingCancel': 'Cancel', 'CSMarketingRetry': 'Retry', 'CSMarketingInboxTitle': 'Inbox',
		'CSMarketingInboxBlurb': 'News and offers', 'CSMarketingInboxEmpty': 'No messages',
		'CSMarketingMessageLoadFailTitle': 'Message not loaded',
		'CSMarketingMessageLoadFailDescription': 'The message could not be loaded.',
		'CSMarketingInteralWebViewFailTitle': 'Page not loaded',
		'DialogViewButtonOK': 'OK', 'DialogViewButtonCancel': 'Cancel', 'DialogViewButtonYes': 'Yes',
		'DialogViewButtonNo': 'No'})
	alley = {'name': 'The Dive', 'idNumber': 1, 'texture': 'ph_lane.png', 'mainModel': 'alley.cmdl',
		'haveRakeAndSetter': False, 'ambientSounds': 'medium'}
	plist('alleys.plist', {'alleys': {'the_dive': alley, 'generic': dict(alley, name='Bowling Center', idNumber=2)},
		'packages': {}})
	house = {'id': 'house', 'name': 'House Ball', 'idNumber': 4000, 'power': 5, 'hook': 5, 'control': 5, 'weight': 14,
		'texture': 'ph_button.png', 'icon': 'ph_button.png', 'description': 'The ball every bowler starts with.'}
	# The three special balls (BowlingBall's ids 5000-5002), each unlocked at a level and recharged over time;
	# owning one makes every throw with it that special.
	specials = {kind: dict(house, id=kind, name=kind.capitalize() + ' Ball', idNumber=5000 + i, level=2 + 2 * i,
		chargeTime=3600 * (i + 1), chargeCost=50 * (i + 1), bonuses=[{'trigger': {'type': 'owned'}, 'effects': [{'type': kind}]}],
		description='A special ball.') for i, kind in enumerate(('lightning', 'split', 'bomb'))}
	# The five favourite ball slots (FavoriteSlotStore), in slot order: each unlocks at a level or for pins.
	favorites = [{'productID': 'slot_%d' % i, 'level': level, 'cost': 5 * (i + 1)} for i, level in enumerate((2, 3, 5, 8, 12))]
	plist('store.plist', {'revision': 1, 'energyPerMinute': 5, 'ticketsPerPin': 100, 'balls': [house], 'specialBalls': specials,
		'ballFavorites': favorites,
		# The daily multiplayer challenge (MultiplayerDataManager): per day of a streak, the rewards to draw from
		# (weighted) and the challenges to pick from.
		'multiplayer': {'payouts': [[{'type': 'tickets', 'amount': 100 * (day + 1), 'weight': 3},
			{'type': 'pins', 'amount': day + 1, 'weight': 1}] for day in range(5)],
			'challenges': [[{'id': 'score150', 'description': 'Score 150 or more in a multiplayer game',
				'trigger': {'type': 'and', 'lhs': 'gameover', 'rhs': {'type': '>=', 'lhs': 'gamescore', 'rhs': 150}}}]]},
		'quickplay': {'venues': [{'productID': 'the_dive', 'cost': 0}], 'oil': [{'productID': 'block', 'cost': 0}],
			'opponents': []}})
	# The computer bowlers (ComputerPlayer) the tournaments name, each with trained throws and score tests on the
	# one oil pattern.
	ball = {'id': 'opponentBall', 'name': 'Ball', 'power': 5, 'hook': 5, 'control': 5, 'texture': 'ph_button.png'}
	plist('playerdata.plist', {'opponent%d' % k: {'name': 'Bowler %d' % k, 'idNumber': 100 + k, 'skillLevel': min(k // 2, 4),
		'hand': 'left' if k % 3 == 0 else 'right', 'female': k % 2 == 0, 'power': 4 + k % 5, 'accuracy': 4 + k % 5, 'hook': 3,
		'image': 'ph_icon.png', 'quickplayImage': 'ph_icon.png', 'quickplayOrder': k - 1,
		'balls': {'strike': ball, 'spare': ball},
		'strikes': {'block': [{'angle': 0.0, 'position': 0.0, 'speed': 8.0, 'spin': 0.0, 'score': 1.0},
			{'angle': 0.002, 'position': -0.05, 'speed': 8.5, 'spin': 2.0, 'score': 1.0}]},
		'scores': {'block': 0.0}, 'scoreTestResults': {'block': [{'fudge': 0.8, 'mean': 220.0}, {'fudge': 1.2, 'mean': 120.0}]}}
		for k in range(1, 9)})
	# 167 tournaments (Circuit checks the count) in 17 circuits: 7 in the first, 10 in each other one.
	games, circuits = {}, []
	for c in range(17):
		ids = []
		for n in range(7 if c == 0 else 10):
			i = len(games)
			ident = 'proam_3_final' if (c, n) == (2, 9) else 't%03d' % i  # CircuitList names the third circuit's final
			score = n % 2 == 0
			game = {'name': 'Tournament %d' % (i + 1), 'loc': 'The Dive', 'venue': 'the_dive', 'oil': 'block',
				'description': 'A %s tournament.' % ('scratch' if score else 'bracket'),
				'type': 'score' if score else 'elimination', 'games': 1 if i == 0 else 3, 'advance': 0 if score else 1,
				'averageScore': 120 + c * 5, 'leaderboard': {'google': 'lb_' + ident}, 'fees': {'energy': 5 + c},
				'rewards': [{'condition': {'place=': p}, 'reward': {'xp': 100 // p, 'tickets': 300 // p},
					'display': {'condition': ('1st', '2nd', '3rd')[p - 1], 'reward': '\u00a2%d' % (300 // p)}}
					for p in (1, 2, 3)] + [{'condition': {'place>': 3}, 'reward': {'xp': 10, 'tickets': 0}}],
				'challenge': {'description': 'Score 150 or more', 'achievement': {'google': 'ach_' + ident},
					'rewardType': 'tickets', 'rewardAmount': 100,
					'trigger': {'type': 'and', 'lhs': 'gameover', 'rhs': {'type': '>=', 'lhs': 'gamescore', 'rhs': 150}}}}
			if score:
				game['opponents'] = ['opponent%d' % k for k in range(1, 2 if i == 0 else 8)]
			else:
				game['opponentCount'] = 7
			if ids:
				game['prerequisites'] = [{'game': ids[-1], 'place<': 4}]
			games[ident] = game
			ids.append(ident)
		career = c < 14
		circuits.append({'name': ('Career %d' % (c + 1)) if career else ('Bonus %d' % (c - 13)),
			'type': 'career' if career else 'bonus', 'games': ids, 'idNumber': c + 1,
			'unlockCost': 0 if c == 0 else 500 * c, 'unlockCurrency': 'tickets'})
	plist('data.plist', {'games': games, 'circuits': circuits})


def write_layout():
	# Build flags as MainApplication, Sauron and AdManager read them: a Google Play build without Google's game
	# services or offers; ads never show.
	flags = {'store': 'google', 'googleGameServices': True, 'tapjoyOffers': False, 'inAppPurchases': True,
		'tapjoyOfferwallPlacement': 'offerwall',  # the offer wall's placement, offered where no video is
		'superclean': False, 'skipInterstitialAds': True, 'useDevServer': False,
		'analyticsAppID': 'bowling-android', 'analyticsGameID': 1}  # the game's own analytics, which Purchase and Sauron read
	plist('build.plist', {'buildname': 'androidmarket', 'buildversion': '1.0 (1)', 'builddate': datetime.datetime(2017, 1, 19),
		'buildflags': flags, 'obb': {'main': 0, 'patch': 0}}, logical=False)
	fonts = {'font_plain_24.bfnt': 'font_plain_24.bfnt'}
	write('font_plain_24.bfnt', bfnt('plain', 24, 'font_plain_24.png'))
	group = {
		'groupinfo': {'name': 'landscape', 'w': W, 'h': H, 'minW': 0, 'minH': 0, 'fitToScreen': True, 'imageScale': 1},
		'properties': {'ui': {'Label': {'font': 'plain'},
			'ScrollBar': {'thumb': {'image': 'ph_white.png', 'drawMode': 'STRETCH'}}}},
		'resources': {
			'files': {'filemap': dict(FILES), 'metadatamap': {}},
			'fonts': {'filemap': fonts, 'metadatamap': {}},
			'strings': {'filemap': {'messages_en.plist': 'messages_en.plist'}, 'metadatamap': {}}}}
	plist('layout.plist', {'groups': [group]}, logical=False)


# ---- animations, in the format com.welronix.ui.animation.Animation reads; laid out for W x H

def frames(**props):
	"""A value, or a list of (time, value) key frames, per property."""
	return {k: [{'time': float(t), 'value': x} for t, x in (v if isinstance(v, list) else [(0, v)])]
		for k, v in props.items()}


def view(ident, kind, x, y, w, h, config=None, **props):
	v = {'id': ident, 'type': kind, 'frames': frames(POSITION_X=x, POSITION_Y=y, SIZE_X=w, SIZE_Y=h, **props)}
	if config:
		v['config'] = config
	return v


def sprite(ident, x, y, w, h, image, **props):  # drawn stretched
	return view(ident, 'SPRITE', x, y, w, h, IMAGE_NAME=image, IMAGE_DISPLAY_MODE=0, **props)


def label(ident, x, y, w, h, text, align=10, **props):  # 10: centred both ways
	return view(ident, 'LABEL', x, y, w, h, TEXT=text, ALIGNMENT=align, **props)


def nested(ident, x, y, w, h, sequence):  # plays another sequence of the same animation
	return view(ident, 'ANIMATION_VIEW', x, y, w, h, SEQUENCE_NAME=sequence)


def custom(ident, x, y, w, h, **config):
	return view(ident, 'CUSTOM', x, y, w, h, config=config)


def button(ident, x, y, w, h, title, action, style='button_blue', **config):
	return custom(ident, x, y, w, h, type='button', style=style, title=title, action=action, **config)


def seq(name, w, h, *views, duration=0, loops=False):
	s = {'name': name, 'width': float(w), 'height': float(h), 'views': list(views)}
	if duration:
		s['duration'] = float(duration)
	if loops:
		s['loops'] = True
	return s


def animation(name, *sequences):
	plist(name, {'scale': 1.0, 'sequences': list(sequences)})


STATES = (('up', 'ph_button.png'), ('down', 'ph_button_down.png'), ('disabled', 'ph_button_disabled.png'),
	('selected', 'ph_button_selected.png'))


def button_animation(name, w, h, word=None, up='ph_button.png', extra=()):
	"""A button: one solid shape per state, with the title the code gives ("buttonTitle") or a fixed word."""
	sequences = []
	for state, image in STATES:
		alpha = 0.6 if state == 'disabled' else 1
		text = label('word', 0, 0, w, h, word, COLOR_ALPHA=alpha) if word else label('buttonTitle', 0, 0, w, h, '', COLOR_ALPHA=alpha)
		sequences.append(seq(state, w, h, sprite('button', 0, 0, w, h, up if state == 'up' else image), *extra, text))
	animation(name, *sequences)


def write_buttons():
	button_animation('button_blue.animation', 160, 48)
	button_animation('button_grey.animation', 160, 48, up='ph_button_grey.png')
	button_animation('missingAnimation.animation', 160, 48, 'Missing')
	button_animation('button_dailyrewards.animation', 200, 64, 'Daily Spin')
	button_animation('button_online_tournament.animation', 200, 64, 'Tournament',
		extra=[label('timer', 0, 40, 200, 24, '')])
	button_animation('button_achievements.animation', 150, 70, 'Achievements')
	button_animation('button_leaderboards.animation', 150, 70, 'Leaderboards')
	button_animation('button_achievementsleaderboards.animation', 150, 70, 'Rankings')
	button_animation('button_pause.animation', 64, 64, 'II')  # the game's pause button (PauseComponent)
	# A main menu row: the title sequences hold "buttonTitle"; "normalUp" pulses when the code asks.
	w, h = 400, 70
	rows = [seq(state, w, h, sprite('button', 0, 0, w, h, image), nested('normalUp', 0, 0, w, h, 'normalUp'),
		sprite('starImage', w - 60, 10, 50, 50, 'star_gold_large.png'), sprite('new', 8, 8, 16, 16, 'ph_icon.png'),
		nested('buttonTitle2Lines', 0, 0, w, h, 'buttonTitle1Line')) for state, image in STATES]
	animation('button_menuList.animation', *rows,
		seq('normalUp', w, h),
		seq('pulseUp', w, h, sprite('pulse', 0, 0, w, h, 'ph_white.png', COLOR_ALPHA=[(0, 0), (0.5, 0.35), (1, 0)]),
			duration=1, loops=True),
		seq('buttonTitle1Line', w, h, label('buttonTitle', 20, 0, w - 90, h, '')),
		seq('buttonTitle2Lines', w, h, label('buttonTitle', 20, 4, w - 90, 34, ''),
			label('buttonTitleLine2', 20, 36, w - 90, 30, '', COLOR_ALPHA=0.8)))
	# The focus ring (FocusDisplayer) drawn around the focused item, empty and filled.
	animation('focus_rings.animation', seq('empty', 64, 64, sprite('ring', 0, 0, 64, 64, 'ph_button_selected.png', COLOR_ALPHA=0.5)),
		seq('fill', 64, 64, sprite('ring', 0, 0, 64, 64, 'ph_button_selected.png')))
	for style, image in (('powerbar_green', 'ph_energy.png'), ('powerbar_blue', 'ph_exp.png')):
		animation(style + '.animation',
			seq('static', 160, 20, sprite('powerbar_back', 0, 0, 160, 20, 'ph_bar.png'),
				sprite('powerbar_fill', 0, 0, 0, 20, image)),
			seq('fillGlow', 160, 20, sprite('powerbar_back', 0, 0, 160, 20, 'ph_bar.png'),
				sprite('powerbar_fill', 0, 0, [(0, 0), (0.5, 160)], 20, image),
				sprite('powerbar_glow', 0, 0, [(0, 0), (0.5, 160)], 20, 'ph_white.png', COLOR_ALPHA=0.3), duration=0.5))


def write_menus():
	# Top bar (TopBar): level, experience, energy, tickets, pins, the pro shop; "topBar in"/"out" hold it.
	def top_bar(offer_wall):
		views = [sprite('topbar_png', 0, 0, W, 64, 'ph_bar.png'), sprite('topbar_exp_png', 0, 64, W, 6, 'ph_panel.png'),
			nested('lvlNumber', 10, 4, 56, 56, 'lvlStatic'),
			custom('expBar', 76, 22, 200, 20, type='expBar', style='powerbar_blue'),
			label('energyLabel', 290, 0, 90, 64, 'Energy'),
			custom('powerbarGreen', 380, 22, 160, 20, type='powerbar', style='powerbar_green'),
			label('energyTotal', 380, 22, 160, 20, '0/0'),
			button('button_energy', 548, 10, 44, 44, '+', 'moreEnergy', focusable=True, focusIndex=0),
			label('ticketLabel', 610, 0, 80, 64, 'Tickets'), label('ticketTotal', 690, 0, 100, 64, '0'),
			button('button_tickets', 794, 10, 44, 44, '+', 'moreTickets', focusable=True, focusIndex=1),
			label('pinLabel', 850, 0, 60, 64, 'Pins'), label('pinTotal', 910, 0, 80, 64, '0'),
			button('button_pins', 994, 10, 44, 44, '+', 'morePins', focusable=True, focusIndex=2),
			button('button_proshop', 1150, 8, 120, 48, 'Pro Shop', 'store', focusable=True, focusIndex=4 if offer_wall else 3)]
		if offer_wall:
			views.append(button('button_offerwall', 1050, 8, 92, 48, 'Free', 'offerWall', style='button_grey',
				focusable=True, focusIndex=3))
		return seq('topBar' if offer_wall else 'topBarNoTapjoy', W, 70, *views)
	animation('topBar.animation', top_bar(True), top_bar(False),
		seq('topBar in', W, 70, nested('topBar', 0, 0, W, 70, 'topBar'), duration=0.3),
		seq('topBar out', W, 70, nested('topBar', 0, 0, W, 70, 'topBar'), duration=0.3),
		seq('lvlStatic', 56, 56, sprite('lvlBack', 0, 0, 56, 56, 'ph_exp.png'), label('levelNumber', 0, 0, 56, 56, '1')),
		seq('lvlGlow', 56, 56, sprite('lvlBack', 0, 0, 56, 56, 'ph_white.png'),
			label('levelNumberGlow', 0, 0, 56, 56, '1', COLOR_RED=0, COLOR_GREEN=0, COLOR_BLUE=0), duration=0.5))

	# Bottom right tab (MainMenuButtonsTab); the Google variant adds quests.
	def tab(name, google):
		views = [sprite('menuTabBack', 0, 0, 640 if google else 560, 90, 'ph_panel.png'),
			button('button_info', 10, 10, 100, 70, 'About', 'aboutScreen', style='button_grey'),
			button('instructionsButton', 120, 10, 100, 70, 'Help', 'instructions', style='button_grey'),
			button('button_settings', 230, 10, 100, 70, 'Settings', 'settings', style='button_grey'),
			custom('button_achievements', 340, 10, 100, 70, type='button'),
			custom('button_leaderboards', 450, 10, 100, 70, type='button')]
		if google:
			views.append(button('button_quests', 560, 10, 70, 70, 'Quests', 'quests', style='button_grey'))
		return seq(name, 640 if google else 560, 90, *views)
	for name in ('menuTab.animation', 'menuTabNoSocial.animation'):
		animation(name, tab('menuTabContent', False), tab('menuTabContentGoogle', True),
			seq('menuTabIn', 560, 90, nested('menuTab', 0, 0, 560, 90, 'menuTabContent'), duration=0.3),
			seq('menuTabOut', 560, 90, nested('menuTab', 0, 0, 560, 90, 'menuTabContent'), duration=0.3))

	logo = [sprite('logo', 0, 0, 360, 160, 'ph_logo.png'), label('logoText', 0, 0, 360, 160, 'BOWLING')]
	animation('PBALogo_mainMenu.animation', seq('logoIn', 360, 160, *logo, duration=0.5),
		seq('logoOut', 360, 160, *logo, duration=0.5))

	# The main menu (MenuView): a nav bar over a scrolling list, and a slide-out panel beside them.
	mw, nav, lh = 420, 70, 480
	main = [nested('navTitle_static', 0, 0, mw, nav, 'navTitle_static'), nested('list_static', 0, nav, mw, lh, 'list_static'),
		nested('slideout_static', mw, 0, 0, 0, 'slideout_empty')]
	navbar = [sprite('navBar', 0, 0, mw, nav, 'ph_bar.png'), label('menuTitle', 0, 0, mw, nav, '')]
	back = button('button_back', 8, 11, 90, 48, 'Back', 'back', style='button_grey')
	slideout = [sprite('slideoutPanel', 0, 0, 440, nav + lh, 'ph_panel.png'),
		custom('slideout_content', 20, 20, 400, nav + lh - 40, type='instance')]
	animation('menu_main.animation',
		seq('menuMain_in', mw, nav + lh, *main, duration=0.3), seq('menuMain_static', mw, nav + lh, *main),
		seq('menuMain_out', mw, nav + lh, *main, duration=0.3),
		*[seq(name, mw, nav, nested('menuNav', 0, 0, mw, nav, 'mainMenuNav'), duration=d)
			for name, d in (('navTitle_static', 0), ('navTitle_in', 0.2), ('navTitle_out', 0.2))],
		seq('mainMenuNav', mw, nav, *navbar), seq('menuNav', mw, nav, *navbar, back),
		seq('menuCircuitNav', mw, nav, *navbar, back,
			button('button_career', mw - 200, 11, 90, 48, 'Career', 'career'),
			button('button_bonus', mw - 100, 11, 90, 48, 'Bonus', 'bonus')),
		seq('list_static', mw, lh, sprite('listBack', 0, 0, mw, lh, 'ph_panel.png'),
			custom('scrollView0', 0, 0, mw, lh, type='scrollView')),
		*[seq(name, mw, lh, sprite('listBack', 0, 0, mw, lh, 'ph_panel.png'),
			view('scrollView1', 'CUSTOM', 0, 0, mw, lh, {'type': 'scrollView'}, COLOR_ALPHA=0),
			custom('scrollView0', 0, 0, mw, lh, type='scrollView'), duration=0.3) for name in ('list_next', 'list_back')],
		seq('slideout_empty', 0, 0), seq('slideout_static', 440, nav + lh, *slideout),
		seq('slideout_out', 440, nav + lh, *slideout, duration=0.3), seq('slideout_in', 440, nav + lh, *slideout, duration=0.3))
	animation('mainListStacked.animation', seq('mainListStacked', mw, 170,
		custom('menuListButton0', 10, 10, 400, 70), custom('menuListButton1', 10, 90, 400, 70)))

	# The pin rack diagram in the game's corner (HUD): a light and a number per pin, in the rack's triangle.
	rack = [sprite('rackBack', 0, 0, 160, 140, 'ph_panel.png')]
	for pin in range(1, 11):
		row = (4 if pin > 6 else 3 if pin > 3 else 2 if pin > 1 else 1)
		x = 80 + (pin - row * (row - 1) // 2 - 1) * 32 - (row - 1) * 16
		y = 120 - row * 28
		rack += [sprite('pinLight%d' % pin, x - 12, y, 24, 24, 'ph_white.png'), label('pinText%d' % pin, x - 12, y, 24, 24, str(pin),
			COLOR_RED=0, COLOR_GREEN=0, COLOR_BLUE=0)]
	animation('pinRack_diagram.animation', seq('pinRack', 160, 140, *rack))

	# Dialogs: ContentDialog's medium source with the first-run content, and AnimationDialog's own.
	dw, dh = 640, 420
	panel = [sprite('dialogPanel', 0, 0, dw, dh, 'ph_panel.png'), sprite('dialogTitleBar', 0, 0, dw, 60, 'ph_bar.png'),
		label('dialogTitle', 0, 0, dw, 60, '')]
	buttons = [button('button_grey_L', 40, 346, 220, 54, '', 'leftButton', style='button_grey'),
		button('button_blue_R', dw - 260, 346, 220, 54, '', 'rightButton')]
	content = [nested('contentseq', 40, 76, 560, 250, 'content')] + buttons
	animation('dialog_sourcemed.animation', seq('dialog open', dw, dh, *panel, *content, duration=0.3),
		seq('dialog close', dw, dh, *panel, *content, duration=0.3),
		seq('content', 560, 250, custom('content', 0, 0, 560, 250, type='instance')))
	animation('dialogcontent_intro_android.animation', seq('content', 560, 250,
		label('introText', 0, 0, 560, 120, 'Bowl your first game to start your career.', WRAPPING=1),
		label('font_franchise_blkstrokeNoglyphs_50_bfnt', 0, 130, 560, 40, 'Sign in to keep your progress'),
		button('button_googleConnect1', 180, 180, 200, 54, 'Sign in', 'googleLogin')))
	texts = [label('dialogContentSmall', 40, 76, 560, 150, '', WRAPPING=1),
		label('dialogContentLarge', 40, 230, 560, 100, '', WRAPPING=1)]
	animation('dialog.animation', seq('dialog open', dw, dh, *panel, *texts, *buttons, duration=0.3),
		seq('dialog close', dw, dh, *panel, *texts, *buttons, duration=0.3))


def write_game_screens():
	# The reward overlay (RewardView): clouds and a reward slot the code points at other sequences.
	animation('rewardAni.animation', seq('rewardAni', 800, 300, nested('blueClouds', 0, 0, 800, 300, 'empty'),
		nested('reward', 0, 0, 800, 300, 'empty')), seq('empty', 0, 0))
	button_animation('arrow_next.animation', 64, 64, '>')  # tap to continue
	# The score card (ScoreCard): a row of ten frames per player; the card's delegate fills "frameN" with
	# frame(10).animation and "profileImage"/"player2Image" with the players' pictures.
	fw, fh = 64, 60
	def player_row(n):
		views = [label('p%dName' % n, 0, 0, 120, fh, '')]
		views += [custom('frame%d' % (i + 1), 120 + i * fw, 0, fw if i < 9 else 96, fh) for i in range(10)]
		return seq('p%dScore' % n, 120 + 9 * fw + 96, fh, *views)
	rw = 120 + 9 * fw + 96
	card = [sprite('scoreBack', 0, 0, rw + 70, 2 * fh, 'ph_panel.png'), custom('profileImage', 0, 0, 60, fh),
		sprite('starImage', rw + 10, 10, 50, 50, 'ph_icon.png'), label('tourneyName', 70, 0, 400, 20, '')]
	animation('scoreDisplay.animation',
		seq('scoreDisplay1p', rw + 70, fh, *card[:1], nested('p1Score', 60, 0, rw, fh, 'p1Row'), *card[1:]),
		seq('scoreDisplay2p', rw + 70, 2 * fh, *card, nested('p1Score', 60, 0, rw, fh, 'p1Row'),
			nested('p2Score', 60, fh, rw, fh, 'p2Row'), custom('player2Image', 0, fh, 60, fh),
			nested('youWin', rw - 200, 0, 200, fh, 'youWin')),
		dict(player_row(1), name='p1Row'), dict(player_row(2), name='p2Row'),
		seq('youWin', 200, fh, label('youWinText', 0, 0, 200, fh, 'YOU WIN!')))
	for name, w, balls in (('frame.animation', fw, 2), ('frame10.animation', 96, 3)):
		rings = ['splitRing'] + (['splitRing1'] if balls == 3 else [])
		box = w // balls
		turns = [label('scoreTurn%d' % (i + 1), i * box, 0, box, 28, '') for i in range(balls)]
		score = [sprite(r, i * box, 0, box, 28, 'ph_button_selected.png', COLOR_ALPHA=0) for i, r in enumerate(rings)]
		animation(name, seq('frame', w, fh, sprite('frameBack', 0, 0, w, fh, 'ph_tile.png'),
			nested('frameScore', 0, 0, w, 28, 'frameScore'), *turns, label('scoreFrame', 0, 30, w, 30, '')),
			seq('frameScore', w, 28, *score),
			seq('frameScorePulse', w, 28, *score, sprite('pulse', 0, 0, w, 28, 'ph_white.png',
				COLOR_ALPHA=[(0, 0), (0.5, 0.4), (1, 0)]), duration=1, loops=True))
	# The hook indicator (HookIndicator): five arrows, the hook direction and the ball's speed.
	hook = [sprite('hookBack', 0, 0, 300, 80, 'ph_panel.png')]
	hook += [sprite('arrow%d' % i, 20 + i * 30, 10, 24, 24, 'ph_icon.png') for i in range(5)]
	hook += [sprite('hookLeft', 180, 10, 24, 24, 'ph_energy.png'), sprite('hookRight', 250, 10, 24, 24, 'ph_energy.png'),
		label('speed', 0, 40, 150, 40, ''), label('maxSpeed', 150, 40, 150, 40, '')]
	animation('hookIndicator.animation', seq('inactive', 300, 80, *hook), seq('active', 300, 80, *hook))
	# Turn banners (TurnIndicatorsView), laid out on the whole screen.
	def banner(name, text_ids, duration=1):
		return seq(name, W, H, sprite(name + 'Back', 0, 300, W, 120, 'ph_bar.png'),
			*[label(t, 0, 300, W, 120, '') for t in text_ids], duration=duration)
	animation('turnIndicators.animation', banner('yourTurn', ['yourTurnText', 'yourTurnTextGlow']),
		seq('opponentTurnIn', W, H, sprite('opponentBack', 0, 300, W, 120, 'ph_bar.png'), custom('opponentImage', 20, 310, 100, 100),
			label('opponentName', 140, 300, W - 160, 120, ''), duration=0.5),
		seq('opponentTurnOut', W, H, sprite('opponentBack', 0, 300, W, 120, 'ph_bar.png'), custom('opponentImage', 20, 310, 100, 100),
			label('opponentName', 140, 300, W - 160, 120, ''), duration=0.5),
		*[seq(name, W, H, nested('player1name', 0, 0, W // 2, 80, 'player1turn'), nested('player2name', W // 2, 0, W // 2, 80, 'player2notTurn'),
			custom('opponentImage1', 0, 80, 80, 80), custom('opponentImage2', W - 80, 80, 80, 80), duration=d)
			for name, d in (('localMultiplayer', 0), ('localMultiplayerOut', 0.3))],
		*[seq('player%d%s' % (n, t), W // 2, 80, label('opponentName%d' % n, 0, 0, W // 2, 80, '', COLOR_ALPHA=a))
			for n in (1, 2) for t, a in (('turn', 1), ('notTurn', 0.5))])
	# The throw timer (ThrowTimer) under the top bar.
	animation('throwTimer.animation', seq('main', 160, 48, sprite('timerBack', 0, 0, 160, 48, 'ph_panel.png'), label('timer', 0, 0, 160, 48, '')),
		seq('flashing', 160, 48, sprite('timerBack', 0, 0, 160, 48, 'ph_logo.png'), label('timer', 0, 0, 160, 48, ''), duration=0.5, loops=True))
	# The accuracy meter (AccuracyWidget): the selector moves over the meter from x at time 0 to x at time 1.
	animation('accuracy.animation', seq('meter', 400, 60, sprite('accuracy_meter_png', 0, 20, 400, 20, 'ph_bar.png'),
		view('node_static', 'ANIMATION_VIEW', [(0, 0), (1, 370)], 15, 30, 30, SEQUENCE_NAME='node_static'), duration=1),
		seq('node_static', 30, 30, sprite('node', 0, 0, 30, 30, 'ph_icon.png')),
		seq('node_pressed', 30, 30, sprite('node', 0, 0, 30, 30, 'ph_button_selected.png'), duration=0.2))
	# Tutorials (Tutorials): a master panel with a title, the page's sequence and a next or dismiss button.
	tw, th = 720, 480
	master = [sprite('tutorialBack', 0, 0, tw, th, 'ph_panel.png'), label('tutorialTitle', 0, 0, tw, 60, ''),
		nested('tutorialSequence', 20, 70, tw - 40, 320, 'controls1'), nested('tutorialButton', tw // 2 - 110, 400, 220, 60, 'buttonNext')]
	pages = {  # each page's sequence name (Tutorials.Message) -> its text
		'controls1': 'Drag the bowler left or right to pick where you stand on the lane.',
		'controls2': 'Swipe up the screen to throw the ball. Swipe faster for more speed.',
		'controls2a': 'Flick the ball up the screen to throw it. Flick faster for more speed.',
		'controls3': 'Turn the device while the ball rolls to hook it left or right.',
		'controls3a': 'Hold the spin buttons while the ball rolls to hook it left or right.',
		'remote1': 'Press left or right to pick where you stand on the lane.',
		'remote2': 'Press select to start your throw.', 'remote3': 'Press select again to set the speed.',
		'remote4': 'Press left or right while the ball rolls to hook it.',
		'controller1': 'Move the left stick to pick where you stand on the lane.',
		'controller2': 'Pull the right stick back and push it forward to throw.',
		'controller3': 'Move the left stick while the ball rolls to hook it.',
		'bowlingBalls1': 'Tap a ball below the lane to bowl with it. Better balls are in the Pro Shop.',
		'bowlingBalls2': 'Special balls give one throw a special power, then need time to recharge.',
		'lightning': 'The lightning ball knocks down every pin it comes close to.',
		'split': 'The split ball splits in two to pick up both sides of a split.',
		'splitController': 'The split ball splits in two: press the button while it rolls to split it.',
		'bomb': 'The bomb ball blows up when it reaches the pins.',
		'favorites': 'Put the balls you like best in your favorites to pick them quickly in a game.',
		'scoreSheet': 'Your trophies and best scores are kept in the trophy room.',
		'quickplayUnlock': 'Practice is now open: bowl a game on any lane you have unlocked.',
		'quickplayMenu': 'Pick a lane, an oil pattern and an opponent, then bowl.',
		'energy': 'Each tournament costs energy. Energy comes back over time.'}
	animation('tutorials.animation', seq('tutorialMaster', tw, th, *master), seq('tutorialMasterController', tw, th, *master),
		seq('tutorialsIn', tw, th, nested('tutorial', 0, 0, tw, th, 'tutorialMaster'), duration=0.3),
		seq('tutorialsOut', tw, th, nested('tutorial', 0, 0, tw, th, 'tutorialMaster'), duration=0.3),
		*[seq(page, tw - 40, 320, label('pageText', 0, 0, tw - 40, 320, text, WRAPPING=1)) for page, text in pages.items()],
		seq('buttonNext', 220, 60, button('button_next', 0, 0, 220, 60, 'Next', 'next', focusable=True)),
		seq('buttonDismiss', 220, 60, button('button_dismiss', 0, 0, 220, 60, 'OK', 'dismiss', focusable=True)))
	# The ball selector under the lane (QuickBallSelector over FavoriteBallsView): five favourite slots, the three
	# special balls, "more balls", and the special ball's flyout and new-ball notice the code fills in.
	# A slot's button needs a style to be configured at all; the code then picks the slot's own file by its prefix.
	slots = [custom('favorite%d' % i, 20 + i * 90, 10, 80, 80, type='button', style='button_fav_locked', action='tapFavorite')
		for i in range(5)]
	slots += [custom('specialball%d' % i, 490 + i * 90, 10, 80, 80, type='button', style='button_special_locked',
		action='tapSpecial') for i in range(3)]
	slots += [custom('button_more', 770, 10, 80, 80, type='button', style='button_moreBalls', action='more'),
		custom('flyout', 490, -200, 260, 200), custom('notification', 770, -40, 80, 40)]
	animation('favorites.animation', seq('balls', 870, 100, sprite('ballsBack', 0, 0, 870, 100, 'ph_panel.png'), *slots))
	animation('ballflyout.animation', seq('flyout', 260, 200, sprite('flyoutBack', 0, 0, 260, 200, 'ph_panel.png'),
		nested('recharge', 0, 0, 260, 200, 'recharge')),
		seq('recharge', 260, 200, label('wait', 0, 0, 260, 60, ''), label('pins', 0, 60, 260, 60, ''),
			button('recharge', 20, 130, 220, 56, 'RECHARGE', 'recharge')))
	# "More balls": the newest ball's picture and a notice of new balls; "static" is the button's outline.
	animation('button_moreBalls.animation', *[seq(state, 80, 80, sprite('static', 0, 0, 80, 80, image),
		sprite('ballimage', 10, 10, 60, 60, 'ballicon_house.png'), label('notificationTitle', 0, 60, 80, 20, ''))
		for state, image in STATES])
	for name in ('button_fav_unlocked', 'button_fav_locked'):
		button_animation(name + '.animation', 80, 80)
	for name in ('button_special_unlocked', 'button_special_locked'):  # with the ball's charge bar
		button_animation(name + '.animation', 80, 80,
			extra=[custom('specialBar0', 5, 68, 70, 8, type='powerbar', style='powerbar_green')])
	# The pause screen (PauseScreen): resume, main menu, settings, oil, forfeit, and the game's challenge.
	pw, ph = 520, 460
	actions = (('pauseMenuButton', 'Resume', 'resumeGame'), ('pauseMenuButton1', 'Main Menu', 'mainMenu'),
		('pauseMenuButton2', 'Settings', 'settings'), ('pauseMenuButton3', 'Help', 'instructions'),
		('pauseMenuButton4', 'Oil', 'toggleOil'), ('pauseMenuButton5', 'Forfeit', 'forfeitGame'))
	menu = [sprite('pauseBack', 0, 0, pw, ph, 'ph_panel.png'), label('pauseTitle', 0, 0, pw, 50, 'PAUSED')]
	menu += [button(ident, 40 + (i % 2) * 230, 60 + (i // 2) * 70, 210, 56, title, action, focusable=True, focusGroup='pauseMenuGroup')
		for i, (ident, title, action) in enumerate(actions)]
	menu += [label('oilText', 40, 270, 440, 30, ''), label('challengeDescription', 40, 310, 440, 40, '', WRAPPING=1),
		nested('challengeStatus', 40, 360, 200, 40, 'challengeIncomplete'), nested('challengeReward', 300, 360, 180, 40, 'challengeReward')]
	animation('pauseScreen.animation', seq('pauseIn', pw, ph, *menu, duration=0.3), seq('pauseOut', pw, ph, *menu, duration=0.3),
		seq('challengeIncomplete', 200, 40, label('statusText', 0, 0, 200, 40, 'Not yet')),
		seq('challengeComplete', 200, 40, label('statusText', 0, 0, 200, 40, 'Complete!')),
		seq('challengeReward', 180, 40, sprite('rewardType', 0, 0, 40, 40, 'ph_icon.png'), label('rewardAmt', 50, 0, 130, 40, '')))


if __name__ == '__main__':
	os.makedirs(ASSETS, exist_ok=True)
	sys.modules['make_assets'] = sys.modules['__main__']  # the parts import this script's helpers
	sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
	parts = [importlib.import_module(name) for name in PARTS]
	write_images()
	check_binaries()
	write_models()
	write_buttons()
	write_menus()
	write_game_screens()
	write_game_data()
	for part in parts:
		part.write()
	write_layout()  # last: the layout's file map lists everything written before it
