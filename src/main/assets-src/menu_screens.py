"""The main menu's screens: settings, profile, stats and trophies, help, about, the tab's buttons, promo code, cheats."""
import copy
import struct

import make_assets
from make_assets import *

SW, SH = 400, 510  # the main menu's slideout content (slideout_content)
MENU = {}  # the main menu's own sequences, which settings.animation repeats around its own slideouts
MENU_SEQUENCES = ('menuMain_in', 'menuMain_static', 'menuMain_out', 'navTitle_static', 'navTitle_in', 'navTitle_out',
	'mainMenuNav', 'menuNav', 'list_static', 'list_next', 'list_back', 'slideout_empty', 'slideout_static', 'slideout_out',
	'slideout_in')
IMAGES.update({name: 'ph_icon.png' for name in ('300ring.png', '300ring_empty.png', 'trophy_regionalMW_gold.png',
	'diamond.png', 'breadcrumb.png')})
IMAGES.update({'trophy_final_%s.png' % place: 'ph_icon.png' for place in ('gold', 'silver', 'bronze', 'empty')})


def switch(ident, x, y, action):
	"""An on/off switch (views.Switch) playing switch.animation; its state shows as ON or OFF."""
	return custom(ident, x, y, 120, 50, type='switch', style='switch', action=action)


def row(title, y, ident, action):
	return [label(ident + 'Title', 0, y, 260, 50, title, align=9), switch(ident, 270, y, action)]


def dialog(w, h, *views):
	"""A dialog of ui.dialogs.Dialog: "dialog open" and "dialog close" show the same views."""
	views = [sprite('dialogPanel', 0, 0, w, h, 'ph_panel.png')] + list(views)
	return [seq('dialog open', w, h, *views, duration=0.3), seq('dialog close', w, h, *views, duration=0.3)]


@hook('menu_main.animation')
def _menu_main(animation):
	sequences = animation['sequences']
	mains = [s for s in sequences if s['name'].startswith('menuMain_')]
	if not any(v['id'] == 'menuNav' for s in mains for v in s['views']):
		# MenuView makes the animated title (navTitle_static) untouchable, so the nav's buttons (back, career,
		# bonus: the holder sequences menuNav names) sit over it in the menu itself; the title keeps the bar.
		for s in sequences:
			if s['name'].startswith('navTitle_'):
				s['views'] = [v for v in s['views'] if v['id'] != 'menuNav'] + [sprite('navBar', 0, 0, s['width'], s['height'],
					'ph_bar.png'), label('menuTitle', 0, 0, s['width'], s['height'], '')]
			elif s['name'] in ('mainMenuNav', 'menuNav', 'menuCircuitNav'):
				s['views'] = [v for v in s['views'] if v['id'] not in ('navBar', 'menuTitle')]
		for s in mains:
			s['views'].append(nested('menuNav', 0, 0, 420, 70, 'mainMenuNav'))
	for s in sequences:
		if s['name'].startswith('menuMain_'):
			s['width'] = 420.0 + 440  # the menu's frame holds its slideout, or touches miss the slideout's buttons
		if s['name'] in MENU_SEQUENCES:
			MENU[s['name']] = copy.deepcopy(s)
	# Profile (navcontent.Profile): signed out, signed in with the game services, or a local name beside them.
	name_field = custom('nameField', 0, 160, SW, 50, type='textField')
	sequences += [
		seq('slideout_profileLoginGPL', SW, SH, label('profileTitle', 0, 0, SW, 50, 'Profile'),
			label('fbConnectText', 0, 50, SW, 60, 'Sign in to save your game to your account.', WRAPPING=1),
			label('nameTitle', 0, 120, SW, 40, 'Or enter a name:'), name_field,
			button('button_googleLogin', 0, 240, 190, 60, 'Sign in', 'googleLogin'),
			button('button_fbLogin', 210, 240, 190, 60, 'Facebook', 'fbLogin')),
		seq('slideout_loggedInGP', SW, SH, custom('profileImage', 0, 0, 100, 100), label('fbName', 110, 0, 290, 100, ''),
			label('fbLogoutText', 0, 110, SW, 120, '', WRAPPING=1),
			button('button_googleLogout', 100, 240, 200, 60, 'Sign out', 'googleLogout')),
		seq('slideout_loggedInLocalGP', SW, SH, custom('profileImage', 0, 0, 100, 100),
			label('localName', 110, 0, 290, 100, ''), name_field,
			label('fbLoginText', 0, 230, SW, 60, 'Sign in to save your game to your account.', WRAPPING=1),
			button('button_googleLogin', 0, 300, 190, 60, 'Sign in', 'googleLogin'),
			button('button_fbLogin', 210, 300, 190, 60, 'Facebook', 'fbLogin'))]
	# Career stats (navcontent.Stats): the player's summary over rows the code repeats from statRow0.
	sequences += [
		seq('slideout_stats', SW, SH, label('statsTitle', 0, 0, SW, 50, 'Career Stats'),
			custom('scrollView', 0, 50, SW, SH - 50, type='scrollView')),
		seq('slideout_statsScrollContent', SW, 190, custom('profileImage', 0, 0, 80, 80), label('fbName', 90, 0, 310, 40, ''),
			label('levelTitle', 90, 40, 80, 40, 'Level'), label('levelNumber', 170, 40, 60, 40, ''),
			label('progressTitle', 0, 90, 200, 40, 'Career'), label('gameProgressPercent', 200, 90, 200, 40, ''),
			label('averageTitle', 0, 130, 200, 40, 'Average'), label('lifetimeAverage', 200, 130, 200, 40, ''),
			custom('statRow0', 0, 180, SW, 40, type='instance', style='statLarge'))]
	# The trophy room (navcontent.TrophyRoom): a row of 300 rings, then rows of tournament trophies; the code moves
	# the views under the rings by the rows it adds.
	sequences += [
		seq('slideout_trophies', SW, SH, label('trophiesTitle', 0, 0, SW, 50, 'Trophy Room'),
			custom('scrollView', 0, 50, SW, SH - 50, type='scrollView')),
		seq('slideout_trophyRoomScrollContent', SW, 440, label('300RingText', 0, 0, SW, 40, ''),
			sprite('ringsbackground', 0, 40, SW, 130, 'ph_tile.png'), custom('ring_row0', 0, 40, SW, 130, type='instance', style='ring_row'),
			label('diamondTotal', 0, 170, SW, 40, ''), sprite('contentBorder_9point2', 0, 210, SW, 4, 'ph_bar.png'),
			sprite('titlebar_png1', 0, 220, SW, 40, 'ph_bar.png'), label('trophiesText', 0, 220, SW, 40, 'Trophies'),
			sprite('contentBorder_9point4', 0, 260, SW, 4, 'ph_bar.png'), sprite('trophiesBackground', 0, 270, SW, 130, 'ph_tile.png'),
			custom('trophy_row0', 0, 270, SW, 130, type='instance', style='trophy_row'),
			sprite('trophiesFooterBackground', 0, 400, SW, 40, 'ph_bar.png'), label('totalTrophyText', 0, 400, SW, 40, ''))]


@hook('menuTab.animation')
def _menu_tab(animation):
	# The publisher's pages (MainMenuButtonsTab's facebook, twitter, google): three buttons after the others.
	grow = 3 * 85
	for s in animation['sequences']:
		s['width'] += grow
		for v in s['views']:
			if v['id'] in ('menuTabBack', 'menuTab'):
				v['frames']['SIZE_X'][0]['value'] += grow
		if s['name'].startswith('menuTabContent'):
			x = s['width'] - grow
			s['views'] += [button('button_' + site.lower(), x + i * 85, 10, 80, 70, site, site.lower(), style='button_grey')
				for i, site in enumerate(('Facebook', 'Twitter', 'Google'))]


@hook('data.plist')
def _data(data):
	# Each circuit's last tournament gives a trophy by place (Tournament.getTrophyImage: "<trophy>_<place>.ctx").
	for circuit in data['circuits']:
		game = data['games'][circuit['games'][-1]]
		game.setdefault('trophy', 'trophy_final')
		game.setdefault('trophyDescriptions', ['Not yet won.', 'Won the final.', 'Second in the final.', 'Third in the final.'])


@hook('build.plist')
def _build(build):
	# The marketing configuration a fresh install starts from (Sauron.setDefaultFiles): the rate prompt at the
	# "rate_interstitial" point, its OK opening the store's page; RateMePromptAdapter's own rules decide when it shows.
	build['buildflags']['sauronDefaultConfig'] = 'sauron_default.dat'


def write():
	config = plistlib.dumps({'adPoints': {'rate_interstitial': {'configs': {'rate': {'type': 'SystemRatePrompt', 'rateURL': 'market://details?id=com.welronix.pbachallenge'}}}}},
		fmt=plistlib.FMT_BINARY)
	make_assets.write('sauron_default.dat', struct.pack('>bi', 1, len(config)) + config + struct.pack('>bi', 2, 0))
	FILES['sauron_default.dat'] = 'sauron_default.dat'

	# Menus that don't scroll (MenuView): three rows, spaced.
	animation('mainListSpaced.animation', seq('mainListSpaced', 420, 260,
		*[custom('menuListButton%d' % i, 10, 10 + i * 85, 400, 70) for i in range(3)]))

	# The on/off switch: the thumb moves right as it is selected ("up2selected" is the thumb's track).
	def state(name, on, duration=0, thumb=None):
		return seq(name, 120, 50, sprite('switchBack', 0, 0, 120, 50, 'ph_energy.png' if on else 'ph_button_grey.png'),
			sprite('thumb', thumb if thumb is not None else (70 if on else 0), 0, 50, 50, 'ph_white.png'),
			label('switchState', 0, 0, 120, 50, 'ON' if on else 'OFF', COLOR_RED=0, COLOR_GREEN=0, COLOR_BLUE=0), duration=duration)
	animation('switch.animation', state('up', False), state('down', False), state('selected', True), state('downSelected', True),
		state('up2selected', True, 0.2, [(0, 0), (0.2, 70)]), state('selected2up', False, 0.2, [(0, 70), (0.2, 0)]))

	# Settings (SettingsMenuView): the main menu's frame around the settings' own slideouts.
	controls = [label('toBowlTitle', 0, 0, SW, 40, 'To bowl'),
		button('button_swipe', 0, 40, 190, 60, 'Swipe', 'toggleSwipeToBowl'),
		button('button_flickDevice', 210, 40, 190, 60, 'Flick', 'toggleFlickToBowl'),
		label('toBowlSwitchTitle', 0, 110, 260, 50, 'Flick to bowl', align=9), switch('toBowlSwitch', 270, 110, 'changeToBowlInput'),
		label('addHookTitle', 0, 180, SW, 40, 'To add hook'),
		button('button_turn', 0, 220, 190, 60, 'Tilt', 'toggleTurnToHook'),
		button('button_tapAndHold', 210, 220, 190, 60, 'Spin buttons', 'toggleScreenControls'),
		label('addHookSwitchTitle', 0, 290, 260, 50, 'Spin buttons', align=9), switch('addHookSwitch', 270, 290, 'changeAddHookInput')]
	sound = row('Sound effects', 0, 'sfxSwitch', 'changeSoundEffects') + row('Music', 70, 'musicSwitch', 'changeMusic')
	notifications = (row('Energy recharged', 0, 'energySwitch', 'changeEnergyNotification')
		+ row('Bomb ball recharged', 70, 'bombBallSwitch1', 'changeBombBallNotification')
		+ row('Daily rewards', 140, 'dailyRewardsSwitch', 'changeDailyRewardsNotification')
		+ [label('pushNotificationText', 0, 210, SW, 80, 'News and offers arrive in your inbox.', WRAPPING=1)])
	identity = [label('gplusmultiText', 0, 0, SW, 60, 'What should opponents you are matched with see?', WRAPPING=1),
		custom('button_anon', 0, 70, 195, 150, type='button', style='button_gplusmulti', action='anon'),
		custom('button_fullname', 205, 70, 195, 150, type='button', style='button_gplusmulti', action='fullname')]
	menu = copy.deepcopy([MENU[name] for name in MENU_SEQUENCES])
	animation('settings.animation', *menu,
		seq('slideout_settingsControls', SW, SH, *controls),
		seq('slideout_settingsSound', SW, SH, *sound),
		seq('slideout_settingsSoundVibration', SW, SH, *sound, *row('Vibration', 140, 'vibrationSwitch', 'changeVibration')),
		seq('slideout_settingsNotifications', SW, SH, *notifications),
		seq('slideout_settingsCloudSave', SW, SH, *row('Cloud save', 0, 'cloudSaveSwitch', 'changeCloudSave'),
			label('cloudSaveText', 0, 70, SW, 120, 'Your game is saved to your Google account and shared between your devices.',
				WRAPPING=1)),
		seq('slideout_gplusmulti', SW, SH, *identity))

	# A career stat (Stats): large rows for totals, small ones for their breakdown.
	for name, h, indent in (('statLarge.animation', 40, 0), ('statSmall.animation', 30, 30)):
		animation(name, seq('statRow', SW, h, label('statTitle', indent, 0, 280 - indent, h, '', align=9),
			label('statTotal', 280, 0, 120, h, '', align=12)))

	# Trophy room rows: three 300 rings (each showing its diamonds) and three trophies, each a button to its dialog.
	ring = [sprite('ring', 20, 0, 90, 90, '300ring.ctx'), label('ringvalue', 80, 0, 40, 30, ''),
		sprite('alertring_png', 80, 0, 40, 30, 'ph_logo.png', COLOR_ALPHA=0.5)]
	ring += [sprite('300diamond%d' % (i + 1), 5 + i * 10, 95, 8, 8, 'diamond.ctx') for i in range(12)]
	ring += [button('button_ring_generic_glow', 0, 0, 130, 120, '', 'displayRingInfo', style='button_grey'),
		sprite('breadcrumb_exclamation', 105, 0, 20, 20, 'breadcrumb.ctx')]
	animation('ring_row.animation', seq('ring_row', SW, 130, *[custom('ring%d' % i, i * 133, 5, 130, 120, type='instance', style='ring_row')
		for i in range(3)]), seq('ring', 130, 120, *ring))
	trophies = []
	for i in range(3):
		trophies += [button('button_generic_glow%d' % i, i * 133, 5, 130, 120, '', 'displayTrophyInfo', style='button_grey'),
			sprite('trophy%d' % i, i * 133 + 20, 15, 90, 90, 'trophy_regionalMW_gold.ctx'),
			sprite('breadcrumb_exclamation%d' % i, i * 133 + 105, 5, 20, 20, 'breadcrumb.ctx')]
	animation('trophy_row.animation', seq('trophy_row', SW, 130, *trophies))

	# A trophy's or the 300 ring's dialog (TrophyDialogView), with its share buttons.
	dw, dh = 640, 460
	share = [button('button_' + site.lower(), 40 + i * 190, 320, 180, 54, site, 'share' + site)
		for i, site in enumerate(('Facebook', 'Twitter', 'Google'))]
	animation('dialog_trophyRoom.animation',
		*dialog(dw, dh, sprite('dialogTitleBar', 0, 0, dw, 60, 'ph_bar.png'), label('dialogTitle', 0, 0, dw, 60, 'Trophy'),
			nested('trophyContent', 40, 70, 560, 240, 'trophyContent'), *share,
			button('button_dismiss', 230, 390, 180, 54, 'OK', 'dismiss')),
		seq('trophyContent', 560, 240, sprite('trophyImage', 0, 0, 160, 160, 'trophy_regionalMW_gold.ctx'),
			label('tourneyName', 170, 0, 390, 50, ''), label('placeText', 170, 50, 390, 50, ''),
			label('trophyDescription', 170, 100, 390, 100, '', WRAPPING=1)),
		seq('ringContent', 560, 240, sprite('300ring_png', 0, 0, 160, 160, '300ring.ctx'),
			*[sprite('300diamond%d' % (i + 1), 170 + i * 30, 60, 24, 24, 'diamond.ctx') for i in range(12)],
			label('diamondTotal', 170, 100, 390, 50, '')))

	# Help (InstructionsView) and About (AboutView): a scrolling page over the screen, closed by its button or BACK; its scroll view
	# takes the focus on a device with D-pad navigation (About's D-pad code reads it there).
	def page(name, content):
		return animation(name, *dialog(W, H - 80, custom('scrollView', 40, 20, W - 80, H - 200, type='scrollView', focusable=True),
			button('button_close', W // 2 - 100, H - 160, 200, 60, 'Close', 'dismiss')), *content)
	controls_text = {'controls_touch': 'Drag the bowler to where you stand, swipe the ball up the lane to throw it, then turn the '
		'device or hold the spin buttons to hook it.', 'controls_remote': 'Press left or right to stand, select to throw.',
		'controls_controller': 'Move the left stick to stand, the right stick to throw.'}
	page('instructions.animation', [seq('instructions', W - 80, 500, label('instructionsTitle', 0, 0, W - 80, 50, 'How to Play'),
		label('instructionsText', 0, 50, W - 80, 150, 'Win tournaments to move up the circuits. Each tournament costs energy, '
			'which comes back over time. Tickets and pins buy balls and more in the Pro Shop.', WRAPPING=1),
		label('controlsTitle', 0, 210, W - 80, 50, 'Controls'), nested('controls', 0, 260, W - 80, 200, 'controls_touch'))]
		+ [seq(name, W - 80, 200, label('controlsText', 0, 0, W - 80, 200, text, WRAPPING=1)) for name, text in controls_text.items()])
	page('about.animation', [seq('aboutInfo', W - 80, 440, sprite('cs_logo_about_xhdpi_500w_png', (W - 80) // 2 - 150, 0, 300, 120,
		'ph_logo.png'), label('aboutTitle', 0, 130, W - 80, 50, 'About'), label('versionText', 0, 180, W - 80, 50, ''),
		label('deviceIDText', 0, 230, W - 80, 50, ''),
		button('button_sendReport', (W - 80) // 2 - 110, 300, 220, 60, 'Contact Us', 'sendReport'),
		button('button_acknowledgements', (W - 80) // 2 - 110, 370, 220, 60, 'Acknowledgements', 'acknowledgements'))])
	# Its acknowledgements (MainApplication.showAcknowledgments): the libraries this build ships, in the web view.
	make_assets.write('acknowledgments.html', b'''<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Acknowledgements</title></head><body>
<h1>Acknowledgements</h1>
<ul>
<li>Bullet Physics 3.24, zlib licence.</li>
<li>libjpeg-turbo 2.1.5, IJG and BSD licences. This software is based in part on the work of the Independent JPEG Group.</li>
<li>Apache Commons Net 3.11.1, Apache License 2.0.</li>
<li>Apache Commons Compress 1.27.1 with Commons Codec 1.17.1, Commons IO 2.16.1 and Commons Lang 3.16.0, Apache License 2.0.</li>
</ul>
</body></html>
''')

	# The sign-in question (GoogleSignInDialog).
	animation('dialog_google.animation', *dialog(640, 420, sprite('dialogTitleBar', 0, 0, 640, 60, 'ph_bar.png'),
		label('dialogTitle', 0, 0, 640, 60, ''),
		label('googleText', 40, 80, 560, 150, 'Sign in to Google Play Games to use achievements, leaderboards, quests and '
			'multiplayer.', WRAPPING=1),
		button('button_grey_L', 40, 330, 260, 60, 'Not now', 'dismiss', style='button_grey'),
		button('button_googleLogin', 340, 330, 260, 60, 'Sign in', 'googleLogin')))

	# Text entries inside ContentDialog: a promo code, the cheat password.
	animation('dialogcontent_promo_entry.animation', seq('content', 560, 250,
		label('promoText', 0, 0, 560, 80, 'Enter a promo code:', WRAPPING=1), custom('promoField', 80, 100, 400, 60, type='textField')))
	animation('dialogcontent_cheat_password.animation', seq('content', 560, 250,
		label('passwordText', 0, 0, 560, 80, 'Password:', WRAPPING=1), custom('passwordField', 80, 100, 400, 60, type='textField')))

