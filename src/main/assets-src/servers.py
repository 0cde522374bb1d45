"""What the game's servers feed: daily spin, mulligan, the online tournament, the inbox."""
import math

from make_assets import *

# The stand-in for the game's servers (stubs/server/server.py) on this machine.
SERVER = 'http://localhost:18642/'

IMAGES.update({'wheel_normal.png': 'ph_tile.png', 'wheel_premium.png': 'ph_icon.png'})


@hook('build.plist')
def _build(build):
	# The analytics session control (AnalyticsClient) and the marketing server (Sauron) at the stand-in.
	build['buildflags'].update(analyticsHost='localhost', analyticsURL=SERVER + 'sessionControl',
		useDevServer=True, devServer=SERVER)


# The daily spinner's rewards (DailySpinnerManager, DailySpinnerView): per day of a streak, the wheel's eight slots
# and the ticket price of a respin; past the listed days "dayMax" ("dayMaxBonus" on a gold pin day).
SLOTS = [('tickets', 100), ('pins', 1), ('tickets', 200), ('exp', 50), ('tickets', 300), ('pins', 2), ('tickets', 500),
	('pins', 5)]


def day_rewards(scale):
	return {'slots': [{'type': kind, 'amount': amount * scale} for kind, amount in SLOTS], 'respinTicketCost': 100,
		'keepStreakCost': 500}


@hook('store.plist')
def _store(store):
	store['dailyRewards'] = {'days': [day_rewards(1), day_rewards(1), day_rewards(2)], 'dayMax': day_rewards(2),
		'dayMaxBonus': day_rewards(4), 'fourthDailySpinDays': 5}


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


def write():
	write_daily_spinner()
