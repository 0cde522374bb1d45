"""What the game's servers feed: daily spin, mulligan, the online tournament, the inbox."""
import datetime
import math

from make_assets import *

# The stand-in for the game's servers (stubs/server/server.py) on this machine.
SERVER = 'http://localhost:18642/'

IMAGES.update({'wheel_normal.png': 'ph_tile.png', 'wheel_premium.png': 'ph_icon.png',
	# the marketing inbox (sauron.inbox): its frame, a row's arrow and icon, the push switch's caption
	'csmarketing_background.png': 'ph_panel.png', 'csmarketing_arrow.png': 'ph_white.png',
	'csmarketing_icon_generic.png': 'ph_icon.png', 'csmarketing_text_push.png': 'ph_white.png'})


@hook('build.plist')
def _build(build):
	# The analytics session control (AnalyticsClient), the marketing server (Sauron), the game-data backup
	# (GameDataTransfer) and the crash reports (CrashReporting) at the stand-in.
	build['buildflags'].update(analyticsHost='localhost', analyticsURL=SERVER + 'sessionControl',
		useDevServer=True, devServer=SERVER, gameDataURL=SERVER.rstrip('/'), crashReportURL=SERVER + 'submitreport.php')


# The daily spinner's rewards (DailySpinnerManager, DailySpinnerView): per day of a streak, the wheel's eight slots
# and the ticket price of a respin; past the listed days "dayMax" ("dayMaxBonus" on a gold pin day).
SLOTS = [('tickets', 100), ('pins', 1), ('tickets', 200), ('exp', 50), ('tickets', 300), ('pins', 2), ('tickets', 500),
	('pins', 5)]


def day_rewards(scale):
	return {'slots': [{'type': kind, 'amount': amount * scale} for kind, amount in SLOTS], 'respinTicketCost': 100,
		'keepStreakCost': 500}


@hook('store.plist')
def _store(store):
	# After this many strikes in a row a bad first ball is offered a re-throw, at most once in so many hours (GameRules).
	store['mulligan'] = {'minimumStrikes': 5, 'hoursBetweenPrompts': 24}
	# The timed online contest (OnlineTournament): one game at a venue; entries go to the stand-in, checked with the
	# contest's key (the stand-in's store.json holds the same).
	store['onlineTournaments'] = [{'name': 'Weekend Shootout', 'id': 1, 'venue': 'the_dive', 'oil': 'block',
		'minimumScore': 50, 'prizeDescription': 'The best score wins 500 pins.', 'retryCost': 5,
		'submitURL': SERVER + 'submitEntry', 'submitKey': 'shootout-1', 'endDate': datetime.datetime(2099, 12, 31)}]
	store['dailyRewards'] = {'days': [day_rewards(1), day_rewards(1), day_rewards(2)], 'dayMax': day_rewards(2),
		'dayMaxBonus': day_rewards(4), 'fourthDailySpinDays': 5}


@hook('menuTab.animation')
def _menu_tab(animation):
	# The inbox button (MainMenuButtonsTab's "inbox" view, a marketing InboxButton) after the tab's other buttons.
	grow = 85
	for s in animation['sequences']:
		x = s['width']
		s['width'] += grow
		for v in s['views']:
			if v['id'] in ('menuTabBack', 'menuTab'):
				v['frames']['SIZE_X'][0]['value'] += grow
		if s['name'].startswith('menuTabContent'):
			s['views'].append(custom('inbox', x, 10, 80, 70, type='inbox'))


def text(color=(255, 255, 255), **more):
	return dict(font='plain', color={'r': color[0], 'g': color[1], 'b': color[2], 'a': 255}, **more)


def push_button(title, image='ph_button_grey.png'):
	return {'title': title, 'backgroundDrawMode': 'STRETCH', 'states': {'normal': dict(text(), background=image,
		contentInsets='12 20 12 20'), 'clicked': {'background': 'ph_button_down.png'}}}


@hook('layout.plist')
def _layout(layout):
	# The marketing inbox's look (sauron.inbox.InboxView, InboxRowView, InboxSwitch), from the layout's properties:
	# an 800x560 panel with a 60 high title bar, the list under it with a blurb, a contact button and the push switch,
	# and rows of 100 with an icon, date, subject and summary.
	inbox = {'size': '800 560', 'contentMargin': '60 10 10 10', 'frameStaticEdgeInsets': '60 8 8 8',
		'closeButtonOffset': '-10 0', 'backButtonOffset': '10 0', 'contentPadding': '10 10 10 10', 'rowSpacing': 10,
		'titleInsets': '0 120 0 120', 'contactOffset': '0 0', 'blurbButtonPadding': 20, 'headerRowPadding': 10,
		'title': text(), 'blurb': text(wraps=True), 'noMessages': text(wraps=True),
		'closeButton': push_button('Close'), 'backButton': push_button('Back'), 'contactButton': push_button('Contact us'),
		'ScrollBar': {'parent': 'ui.ScrollBar'},
		'switch': {'states': {'normal': {'sliderBackground': 'ph_button_grey.png', 'overlay': 'ph_bar.png', 'thumb': 'ph_white.png'},
			'selected': {'sliderBackground': 'ph_energy.png'}}},
		'InboxRowView': {'height': 100, 'padding': '10 10 10 10', 'iconContentPadding': 10, 'paragraphSpacing': 4,
			'arrowOffset': 40, 'subject': text((0, 0, 0)), 'summary': text((0, 0, 0), wraps=True), 'date': text((60, 60, 60))}}
	layout['groups'][0]['properties']['marketing'] = {'InboxView': inbox}


def write_daily_spinner():
	# The spinner (DailySpinnerView), laid out for the middle of the screen: the streak's day markers, the wheel with its
	# eight slots (drawn by "wheel_normal", turned by the code), the respin button and its lights, close.
	sw, sh, r = 800, 600, 180
	days = [nested('day%d' % d, 100 + d * 90, 70, 80, 30, 'days_off') for d in range(6)]
	days.append(nested('daysgp_on', 640, 70, 80, 30, 'daysgp_off'))
	main = [sprite('spinnerBack', 0, 0, sw, sh, 'ph_panel.png'), label('day', 0, 10, sw, 50, 'DAY 1'), *days,
		nested('gpbonus', 640, 20, 80, 40, 'gpbonus1'),
		view('wheel', 'ANIMATION_VIEW', sw // 2, 310, 2 * r, 2 * r, SEQUENCE_NAME='wheel_normal', ANCHOR_X=0.5, ANCHOR_Y=0.5),
		sprite('wheel_dark', sw // 2 - r, 310 - r, 2 * r, 2 * r, 'ph_bar.png', COLOR_ALPHA=0),
		label('tutorial', sw // 2 - r, 480, 2 * r, 30, 'Drag the wheel to spin it'),
		label('tutorial_tv', sw // 2 - r, 480, 2 * r, 30, 'Press select to spin'),
		nested('spin again', 600, 420, 180, 140, 'spin again inactive 3 lights'),
		label('font_franchise_greystroke_72_bfnt1', 0, 500, sw, 40, 'Come back tomorrow!', COLOR_ALPHA=0),
		sprite('button_store_blacklong_up_png1', 20, 520, 180, 60, 'ph_button_grey.png'),
		label('font_franchise_greystroke_72_bfnt2', 20, 520, 180, 60, 'Done'),
		custom('button_close', 20, 520, 180, 60, type='button', action='close')]  # over the two above
	wheel = [sprite('wheel_premium_png', 0, 0, 2 * r, 2 * r, 'wheel_normal.ctx')]
	for i in range(8):
		a = 2 * math.pi * (i + 0.5) / 8
		x, y = r + 0.65 * r * math.sin(a) - 30, r - 0.65 * r * math.cos(a) - 30
		# A slot plays the sequence the code names (an instance of this animation), and takes no touches.
		wheel += [view('slot%d' % i, 'CUSTOM', x, y, 60, 40, {'type': 'instance', 'style': 'dailyrewards'},
			SEQUENCE_NAME='slot_ticket'), label('value%d' % i, x, y + 36, 60, 24, '')]
	slots = [seq(name, 60, 40, sprite('slotIcon', 10, 0, 40, 40, image)) for name, image in
		(('slot_ticket', 'currency_ticket_small.png'), ('slot_pin', 'currency_pin_small_rotated.png'), ('slot_exp', 'text_exp.png'))]
	slots.append(seq('slot_ball', 60, 40, sprite('ballicon_house_png', 10, 0, 40, 40, 'ballicon_house.ctx')))
	marks = [seq(name, 80, 30, sprite('mark', 0, 0, 80, 30, image)) for name, image in (('days_on', 'ph_icon.png'),
		('days_off', 'ph_bar.png'), ('daysgp_on', 'ph_button_selected.png'), ('daysgp_off', 'ph_bar.png'))]
	marks += [seq('gpbonus%d' % m, 80, 40, label('multiplier', 0, 0, 80, 40, 'x%d' % m)) for m in range(1, 5)]
	marks += [seq(name, 30, 30, sprite('light', 0, 0, 30, 30, image)) for name, image in
		(('spingagainlighton', 'ph_icon.png'), ('spingagainlightoff', 'ph_bar.png'))]

	def respin(name, lights, active):
		views = [nested('spinagainlight%d' % i, 10 + i * 40, 0, 30, 30, 'spingagainlightoff') for i in range(lights)]
		if active:
			views.append(custom('button_spinagain', 0, 40, 180, 90, type='button', style='button_spinagain_tickets.animation'))
		else:
			views.append(label('spinagainInactive', 0, 40, 180, 90, 'Spin again', COLOR_ALPHA=0.4))
		return seq(name, 180, 140, *views)
	again = [respin('spin again %s%d lights' % (kind, n), n, kind != 'inactive ') for n in (3, 4)
		for kind in ('', 'tickets ', 'inactive ')]
	again.append(respin('spin again gpd', 0, False))
	# "main" plays on (looping), so the view is updated every frame and the wheel turns.
	animation('dailyrewards.animation', seq('main', sw, sh, *main, duration=1, loops=True), seq('wheel_normal', 2 * r, 2 * r, *wheel), *slots,
		*marks, *again)
	# The respin button paid with tickets: its price is written into "value".
	animation('button_spinagain_tickets.animation', *[seq(state, 180, 90, sprite('button', 0, 0, 180, 90, image),
		label('spinAgain', 0, 0, 180, 50, 'Spin again'), label('value', 0, 50, 180, 40, ''))
		for state, image in STATES])


def write_mulligan():
	# The re-throw offer (MulliganDialog): title, texts, the countdown, "No" (its title from the code) and "Watch".
	dw, dh = 640, 420
	views = [sprite('dialogPanel', 0, 0, dw, dh, 'ph_panel.png'), sprite('dialogTitleBar', 0, 0, dw, 60, 'ph_bar.png'),
		label('dialogTitle', 0, 0, dw, 60, ''), label('dialogContentSmall', 40, 76, 560, 60, '', WRAPPING=1),
		label('dialogContentLarge1', 40, 140, 560, 100, '', WRAPPING=1), label('dialogContentSmall1', 40, 250, 560, 60, ':30'),
		button('button_grey_L', 40, 346, 220, 54, '', 'leftButton', style='button_grey'),
		button('button_blue_R', dw - 260, 346, 220, 54, 'Watch', 'watch')]
	animation('dialog_mulligan.animation', seq('dialog open', dw, dh, *views, duration=0.3),
		seq('dialog close', dw, dh, *views, duration=0.3))


def write_online_tournament():
	# The large content dialog (ContentDialog, DialogSize.LARGE) and the contest's entry, fee and submission contents.
	dw, dh, cw, ch = 800, 560, 720, 380
	views = [sprite('dialogPanel', 0, 0, dw, dh, 'ph_panel.png'), sprite('dialogTitleBar', 0, 0, dw, 60, 'ph_bar.png'),
		label('dialogTitle', 0, 0, dw, 60, ''), nested('contentseq', 40, 76, cw, ch, 'content'),
		button('button_grey_L', 40, 480, 240, 60, '', 'leftButton', style='button_grey'),
		button('button_blue_R', dw - 280, 480, 240, 60, '', 'rightButton')]
	animation('dialog_sourcelg.animation', seq('dialog open', dw, dh, *views, duration=0.3),
		seq('dialog close', dw, dh, *views, duration=0.3), seq('content', cw, ch, custom('content', 0, 0, cw, ch, type='instance')))
	rows = [('Minimum score', 'score'), ('Venue', 'location'), ('Prize', 'prizeDescription')]
	entry = [v for i, (title, ident) in enumerate(rows) for v in (label(ident + 'Title', 0, i * 60, 260, 50, title, align=9),
		label(ident, 280, i * 60, cw - 280, 50, '', align=9))]
	entry += [label('entriesLabel', 0, 180, 260, 50, 'Your entries', align=9), label('entries', 280, 180, 200, 50, '', align=9),
		label('timer', 0, 260, cw, 60, '')]
	animation('dialogcontentlg_online_tournament.animation', seq('content', cw, ch, *entry))
	animation('dialogcontent_online_tournament_entry_fee.animation', seq('content', 560, 250,
		label('feeText', 0, 0, 560, 60, 'Another entry costs'), label('entryPinCost', 0, 60, 560, 50, ''),
		button('button_pay', 20, 150, 250, 60, 'Pay pins', 'pay'), button('button_watch', 290, 150, 250, 60, 'Watch a video', 'watch')))
	animation('dialogcontent_online_tournament_submit.animation', seq('content', 560, 250,
		label('submitText', 0, 0, 560, 50, 'Enter your details to submit your score.', WRAPPING=1),
		label('nameTitle', 0, 60, 160, 50, 'Name', align=9), custom('nameTextField', 170, 60, 390, 50, type='textField'),
		label('emailTitle', 0, 130, 160, 50, 'E-mail', align=9), custom('emailTextField', 170, 130, 390, 50, type='textField')))


def write_inbox():
	# The inbox button (sauron.inbox.InboxButton): closed without unread messages, else open with their count ("alert").
	views = [sprite('button', 0, 0, 80, 70, 'ph_button_grey.png'), label('inboxTitle', 0, 0, 80, 70, 'Inbox')]
	animation('inbox.animation', seq('inboxClosed', 80, 70, *views),
		seq('inboxOpen', 80, 70, *views, nested('badge', 50, -10, 40, 30, 'alert')),
		seq('alert', 40, 30, sprite('badgeBack', 0, 0, 40, 30, 'ph_logo.png'), label('messageNumber', 0, 0, 40, 30, '0')))


def write():
	write_daily_spinner()
	write_mulligan()
	write_inbox()
	write_online_tournament()
