"""A game bowled to its end: the pinsetter, the spin buttons, the result screens after a game."""
from make_assets import *
from make_assets import write as write_file  # this module's write() is its own part's


def box(x0, x1, y0, y1, z0, z1):
	"""A closed box as six flat faces (all facing up for the lighting), standing for a machine part."""
	corners = [(x, y, z) for x in (x0, x1) for y in (y0, y1) for z in (z0, z1)]
	faces = ((0, 1, 3, 2), (4, 6, 7, 5), (0, 4, 5, 1), (2, 3, 7, 6), (0, 2, 6, 4), (1, 5, 7, 3))
	vertices, triangles = [], []
	for face in faces:
		n = len(vertices)
		vertices += [corners[i] + (u, v) for i, (u, v) in zip(face, ((0, 0), (1, 0), (1, 1), (0, 1)))]
		triangles += [(n, n + 1, n + 2), (n, n + 2, n + 3)]
	return vertices, triangles


def write_pinsetter():
	# The rake (a bar across lane and gutters that AlleyView lowers in front of the pins and the physics sweeps back)
	# and the setter (a deck over the pins that lifts and sets them); both placed by the code at their own origin.
	edge = 1.0414 / 2 + 0.2413
	for name, shape in (('rake.cmdl', box(-edge, edge, 0, 0.15, -0.02, 0.02)),
			('setter.cmdl', box(-0.6, 0.6, 0.25, 0.3, -0.55, 0.55)),
			('plainsphere.cmdl', prism(0.108, -0.108, 0.108, 8))):  # the lightning ball's glow, the ball's size (the code scales it)
		write_file(name, cmdl(*shape))
		FILES[name] = name


@hook('alleys.plist')
def _alleys(alleys):
	for alley in alleys['alleys'].values():  # the pinsetter runs after every throw: its models, shown
		alley.update(haveRakeAndSetter=True, rake='rake.cmdl', setter='setter.cmdl')


@hook('data.plist')
def _field(data):
	# The field of every tournament: the computer bowlers its places, payouts, stars and brackets count (a bracket
	# needs a power of two bowlers with the human). The intro tournament, a new bowler's first game, has a field of
	# three beginners (their scores drawn around its average).
	for ident, game in data['games'].items():
		count = 3 if ident == 't000' else 7
		game['opponents'] = ['opponent%d' % k for k in range(1, count + 1)]
		game.pop('opponentCount', None)
	data['games']['t000']['averageScore'] = 60


def write_spin_buttons():
	# The spin buttons (SpinButtons) at the screen's sides while the ball rolls; held, they hook the ball.
	button_animation('button_hookL.animation', 120, 200, '<')
	button_animation('button_hookR.animation', 120, 200, '>')


# Art the reward overlay and the result screens name (placeholders and the code's own choices): solid shapes.
IMAGES.update({name + '.png': colour for colour, names in (
	('ph_icon.png', ['currency_ticket', 'currency_pin', 'trophy_regionalMW_gold'] + ['star_%s_large' % s for s in
		('locked', 'empty', 'bronze', 'silver')] + ['strike_%d' % n for n in range(5, 12)]),
	('ph_white.png', ['strike_%d_glow' % n for n in range(5, 12)]),
	('ph_energy.png', ['payout_energy']), ('ph_exp.png', ['payout_exp_large']),
	('ph_lane.png', ['oil_large_chameleon', 'oil_large_housePattern'])) for name in names})


RW, RH = 800, 300  # the reward overlay (rewardAni.animation's own size)


@hook('rewardAni.animation')
def _rewards(ani):
	# What RewardView plays in its "reward" slot (each with a length, so its end is reported), the clouds behind
	# them, and the parts of the game-over summary.
	def banner(name, *views, duration=1.2):
		return seq(name, RW, RH, *views, duration=duration)

	def text(ident, words, y=80, h=120, **props):
		return label(ident, 0, y, RW, h, words, **props)

	def glow(ident):
		return text(ident, '', COLOR_ALPHA=[(0, 0), (0.6, 0.5), (1.2, 0)])
	clouds = [(name, sprite('clouds', 0, 0, RW, RH, 'ph_panel.png', COLOR_ALPHA=alpha))
		for name, alpha in (('blueCloudsLoopIn', [(0, 0), (0.3, 0.8)]), ('blueCloudsLoopOut', [(0, 0.8), (0.3, 0)]),
			('blueCloudsWideLoopIn', [(0, 0), (0.3, 0.9)]), ('blueCloudsWideLoopOut', [(0, 0.9), (0.3, 0)]))]
	seqs = [seq(name, RW, RH, cloud, duration=0.3) for name, cloud in clouds]
	seqs += [banner('spare', text('spareText', 'SPARE!'), glow('spareTextGlow')),
		banner('strikeSingle', text('strikeText', 'STRIKE!'), glow('strikeTextGlow')),
		banner('strikeDouble', text('strikeText', 'DOUBLE!')), banner('strikeTurkey', text('strikeText', 'TURKEY!')),
		banner('strikeHambone', text('strikeText', 'HAMBONE!')),
		banner('strikeNBagger', sprite('strikeNumber', 20, 90, 100, 100, 'ph_icon.png'),
			sprite('strikeNumberGlow', 20, 90, 100, 100, 'ph_white.png', COLOR_ALPHA=0.3), text('strikeText', ''), glow('strikeTextGlow')),
		banner('300Game', text('perfectText', 'PERFECT GAME!')),
		banner('levelUp', text('levelUpText', 'LEVEL UP!')),
		banner('unlock', text('unlockedTitle', 'UNLOCKED', y=10, h=60), sprite('unlockedItemImage', 340, 80, 120, 120, 'ph_icon.png'),
			text('unlockedItemTitle', '', y=210, h=60), duration=2),
		banner('unlockBall', text('unlockedTitle', 'NEW BALL', y=10, h=60), sprite('unlockedBallImage', 340, 80, 120, 120, 'ballicon_house.png'),
			text('unlockedItemTitle', '', y=210, h=60), duration=2),
		banner('300RingAni', nested('300Ring', 250, 0, 300, 300, '300Ring'), duration=2),
		seq('300Ring', 300, 300, sprite('300ring_png', 50, 50, 200, 200, 'ph_icon.png'),
			*[sprite('300diamond%d' % (i + 1), 140 + int(120 * math.cos(i * math.pi / 6)), 140 + int(120 * math.sin(i * math.pi / 6)),
				20, 20, 'ph_white.png') for i in range(12)]),
		banner('challengeComplete', text('challengeTitle', 'CHALLENGE COMPLETE!', y=0, h=60),
			text('challengeText', '', y=50, h=50, WRAPPING=1), nested('challengePayout', 325, 120, 150, 140, 'payout'), duration=2)]
	# The game-over summary: a title, up to five items side by side (RewardView points each slot at one of the
	# item sequences below, from the slot's second key frame on), the message under them.
	def items(count):
		w = RW // count
		views = []
		for i in range(count):
			views += [label('item%dTitle' % (i + 1), i * w, 70, w, 30, ''),
				view('item%dSequence' % (i + 1), 'ANIMATION_VIEW', i * w + (w - 150) // 2, 100, 150, 140,
					SEQUENCE_NAME=[(0, 'empty'), (0.2 + 0.2 * i, ('score', 'place', 'payout')[i % 3])])]
		return views
	top = [text('gameOverText', '', y=0, h=70), text('gameMessageText', '', y=245, h=55)]
	fixed = {4: ('place', 'score', 'payout', 'trophy'), 5: ('place', 'score', 'scoreWin', 'payout', 'trophy')}
	seqs.append(seq('gameOver1Up', RW, RH, *top, label('gameScoreTitle', 325, 70, 150, 30, ''),
		nested('item1Sequence', 325, 100, 150, 140, 'score'), duration=1))
	seqs += [seq('gameOver%dUp' % n, RW, RH, *top, *items(n), duration=1) for n in (2, 3)]
	for n, parts in fixed.items():
		w = RW // n
		seqs.append(seq('gameOver%dUp' % n, RW, RH, *top, label('gameScoreTitle', w, 70, w, 30, ''),
			*[nested('item%dSequence' % (i + 1), i * w + (w - 150) // 2, 100, 150, 140, part) for i, part in enumerate(parts)],
			duration=1))
	star = sprite('starRankImage', 45, 0, 60, 60, 'star_gold_large.ctx')
	seqs += [seq('place', 150, 140, star, label('placeText', 0, 70, 150, 70, '')),
		seq('score', 150, 140, label('gameScore', 0, 40, 150, 70, '')),
		seq('scoreWin', 150, 140, star, label('gameScore', 0, 70, 150, 70, '')),
		seq('trophy', 150, 140, sprite('trophyImage', 25, 20, 100, 100, 'trophy_regionalMW_gold.ctx')),
		# a payout: shown alone (bonuses) and as an item of the summary or the challenge
		seq('payout', 150, 140, sprite('payoutTypeImage', 45, 0, 60, 60, 'currency_ticket.ctx'),
			label('payoutAmount', 0, 70, 150, 70, ''), duration=1.2)]
	ani['sequences'] += seqs


DW, DH = 1100, 600  # the tournament overview (TournamentOverviewScreen), centred under the top bar
PW, PH = 520, 440  # each of its two panes


def write_overview():
	# The overview's frame: title, star, the two panes (the code fills them from the files below, whichever the
	# style names), the bottom buttons. The continue and replay buttons play their "style" animation with the energy cost in it.
	views = [sprite('dialogBack', 0, 0, DW, DH, 'ph_panel.png'), sprite('titleBar', 0, 0, DW, 56, 'ph_bar.png'),
		label('tourneyName', 80, 0, DW - 160, 56, ''), sprite('starLarge', 16, 3, 50, 50, 'star_gold_large.ctx'),
		view('StarAni', 'ANIMATION_VIEW', 16, 3, 50, 50, SEQUENCE_NAME='empty'),
		custom('leftContentView', 20, 70, PW, PH, type='instance', style='gamedisplay_contentLeft'),
		custom('rightContent', 560, 70, PW, PH, type='instance', style='gamedisplay_contentRight_tourneyResults'),
		button('button_grey_L2', 20, 526, 200, 60, 'Back', 'back', style='button_grey'),
		label('text_share_png', 230, 526, 80, 60, 'Share'),
		button('button_facebook', 310, 526, 120, 60, 'Facebook', 'shareFacebook', style='button_grey'),
		button('button_twitter', 440, 526, 120, 60, 'Twitter', 'shareTwitter', style='button_grey'),
		button('button_google', 570, 526, 120, 60, 'Google', 'shareGoogle', style='button_grey'),
		custom('button_grey_R2', 700, 526, 180, 60, style='button_energy_grey'),
		custom('button_blue_R', 890, 526, 190, 60, style='button_energy_blue')]
	animation('gamedisplays.animation', seq('GameInfoDisplay_open', DW, DH, *views, duration=0.5),
		seq('GameInfoDisplay_close', DW, DH, *views, duration=0.3), seq('empty', 50, 50),
		seq('StarAni', 50, 50, sprite('starGlow', 0, 0, 50, 50, 'ph_white.png', COLOR_ALPHA=[(0, 0), (0.3, 0.8), (0.8, 0)]), duration=0.8))
	for name, up in (('button_energy_blue', 'ph_button.png'), ('button_energy_grey', 'ph_button_grey.png')):
		button_animation(name + '.animation', 190, 60, up=up, extra=[sprite('energyIcon', 130, 18, 24, 24, 'energy_bolt.png'),
			label('energyAmount', 154, 0, 36, 60, '')])
	button_animation('button_rankings.animation', 120, 48, 'Standings')  # on the paused score card: the overview, to view

	# The left pane: a header (the code picks its sequence by the tournament's kind) over a scroll view that shows
	# the standings (rows from bowlerListRow.animation, two here, the code adds one per bowler) or a bracket round.
	rh = 56
	rows = [custom('bowlerListRow%d' % i, 0, i * rh, PW - 40, rh - 4, type='instance', style='bowlerListRow') for i in range(2)]
	advance = [sprite('bracket_top', PW - 36, 0, 6, rh, 'ph_button_selected.png'),
		sprite('bracket_bottom', PW - 36, rh, 6, rh, 'ph_button_selected.png'),
		label('text_advance', PW - 30, rh // 2, 30, rh, 'Adv')]
	def round_buttons(rounds):
		w = PW // (rounds + 1)
		return [button('button_tourneyRound%d' % (r + 1), r * w + 4, 4, w - 8, 52, 'Round %d' % (r + 1), 'displayRound',
			style='button_grey', tag=r + 1) for r in range(rounds)] + [button('button_tourneyRound_flipped', rounds * w + 4, 4,
			w - 8, 52, 'Results', 'displayResults', style='button_grey')]
	def brackets(players):
		# elimBracketN: the bowlers of this round by bracket slot, two a game; winnerLabelN: each game's winner.
		games, bh = players // 2, 48
		views = [label('winnerText', 330, 0, 190, 30, 'Winners')]
		for g in range(games):
			y = g * (2 * bh + 16)
			views += [custom('elimBracket%d' % (2 * g + p), 0, y + p * bh, 320, bh - 4, type='instance', style='elimBracket')
				for p in (0, 1)]
			views.append(label('winnerLabel%d' % (g + 1), 330, y + bh // 2, 190, bh, ''))
		return seq('elimRound%dBrackets' % (4 - int(math.log2(players))), PW, max(games * (2 * bh + 16), 1), *views)
	animation('gamedisplay_contentLeft.animation',
		seq('scrollView', PW, PH, nested('header', 0, 0, PW, 60, 'pinfallHeader'), custom('scrollView', 0, 64, PW, PH - 64, type='scrollView')),
		seq('pinfallHeader', PW, 60, label('rankHeader', 0, 0, 60, 60, 'Place'), label('nameHeader', 130, 0, 240, 60, 'Bowler'),
			label('scoreHeader', 370, 0, 110, 60, 'Score')),
		seq('elimRound4Buttons', PW, 60, *round_buttons(3)), seq('elimRound3Buttons', PW, 60, *round_buttons(2)),
		seq('tourneyResults', PW, 2 * rh, *rows, *advance), *[brackets(n) for n in (8, 4, 2)])
	row = [sprite('rowBack', 0, 0, PW - 40, rh - 4, 'ph_tile.png'), label('bowlerRank', 0, 0, 60, rh - 4, ''),
		custom('playerImage', 66, 2, 48, 48), label('bowlerName', 130, 0, 240, rh - 4, '', align=9), label('bowlerScore', 370, 0, 110, rh - 4, '')]
	animation('bowlerListRow.animation', seq('bowlerListRow', PW - 40, rh - 4, *row))
	def bracket(name, back):
		return seq(name, 320, 44, sprite('bracketBack', 0, 0, 320, 44, back), label('bowlerRank', 0, 0, 44, 44, ''),
			custom('playerImage', 48, 2, 40, 40), label('bowlerName', 96, 0, 224, 44, '', align=9))
	animation('elimBracket.animation', bracket('bracket_red', 'ph_logo.png'), bracket('bracket_grey', 'ph_button_disabled.png'))

	# The right pane: before a round (score or bracket tournament) and after the last one.
	def line(ident, y, text='', x=20, w=PW - 40, h=40, **props):
		return label(ident, x, y, w, h, text, **props)
	oil = [line('oilTitle', 320, 'Oil pattern', w=200), sprite('oilImage', 240, 300, 120, 120, 'oil_large_chameleon.ctx')]
	animation('gamedisplay_contentRight_pinfallPreGame.animation', seq('contentRight_PinfallPreGame', PW, PH,
		custom('profileImage', 20, 10, 80, 80), line('roundText', 10, x=120, w=380), line('placeText', 50, x=120, w=380),
		line('totalRounds', 110), line('totalBowlers', 150), line('advanceNumber', 190), *oil))
	bars = [w for i, (ident, title) in enumerate((('powerBar', 'Power'), ('hookBar', 'Hook'), ('controlBar', 'Control')))
		for w in (line(ident + 'Title', 180 + 40 * i, title, w=120),
			custom(ident, 150, 190 + 40 * i, 200, 20, type='powerbar', style='powerbar_blue'))]
	animation('gamedisplay_contentRight_elimPreGame.animation', seq('contentRight_ElimPreGame', PW, PH,
		line('roundMatchupText', 0), custom('opponentImage', 20, 44, 80, 80), line('opponentName', 50, x=120, w=380),
		line('proStatus', 90, x=120, w=380), line('totalRounds', 130, w=230), line('advanceNumber', 130, x=270, w=230), *bars,
		*oil))
	def result(name, *trophy):
		return seq(name, PW, PH, custom('profileImage', 20, 10, 80, 80), line('playerPlace', 10, x=120, w=380, h=80),
			line('synopsisText', 100, h=60, WRAPPING=1), *trophy, line('challengeTitle', 250, 'Challenge', w=200),
			line('challengeDescription', 290, h=40, WRAPPING=1), line('completeText', 340, 'Complete!', w=200),
			line('incompleteText', 340, 'Not completed', w=200), nested('challengeReward', 260, 340, 240, 40, 'challengeTicketReward'))
	animation('gamedisplay_contentRight_tourneyResults.animation', result('endTourneyNoTrophy'),
		result('endTourneyTrophy', sprite('trophyImage', 20, 170, 70, 70, 'trophy_regionalMW_gold.ctx'),
			line('trophyText', 180, 'Place in the top 3 to win a trophy', x=100, w=400)),
		*[seq(name, 240, 40, sprite('rewardIcon', 0, 4, 32, 32, image), label('rewardAmount', 40, 0, 200, 40, '', align=9))
			for name, image in (('challengePinReward', 'currency_pin_small_rotated.png'),
				('challengeTicketReward', 'currency_ticket_small.png'), ('challengeExpReward', 'text_exp.png'))])


@hook('store.plist')
def _special_prices(store):
	# A special ball not yet unlocked by level can be bought for pins (BowlingBall's "pins"): more than a new save holds.
	for i, ball in enumerate(store['specialBalls'].values()):
		ball.setdefault('pins', 25 * (i + 1))


@hook('favorites.animation')
def _selector_layout(ani):
	# QuickBallSelector stretches "balls" over the screen under the top bar, moving what lies past the middle with the
	# bottom edge: the row of balls goes to the lower half (the screen's bottom), the special ball's flyout just above
	# it, so the lane stays in view and the flyout opens beside its ball.
	for s in ani['sequences']:
		if s['name'] == 'balls':
			s['height'] = 700.0
			for v in s['views']:
				y = v['frames']['POSITION_Y'][0]
				y['value'] = {'flyout': 360.0, 'notification': 560.0}.get(v['id'], y['value'] + 600)
				if v['id'][:-1] in ('favorite', 'specialball'):  # the slot or special ball a tap picks (button.tag)
					v['config']['tag'] = int(v['id'][-1])


@hook('ballflyout.animation')
def _flyout(ani):
	# The flyout QuickBallSelector opens over a special ball: a tab pointing at the ball's button (top, middle, bottom,
	# or all3 for the tutorial), and its content, the ball to buy or recharge (flyoutbuy, with the "recharge" part the
	# code fills with the state and the price) or the specials tutorial (flyoutspecials, closed by its OK).
	fw, fh = 260, 240
	tabs = [seq(name, fw, 20, *[sprite('tab%d' % i, 40 + 90 * i, 0, 20, 20, 'ph_panel.png') for i in shown])
		for name, shown in (('top', [0]), ('middle', [1]), ('bottom', [2]), ('all3', [0, 1, 2]))]
	ani['sequences'] = [
		seq('flyout', fw, fh, nested('tabDisplayer', 0, 0, fw, 20, 'top'), sprite('flyoutBack', 0, 20, fw, fh - 20, 'ph_panel.png'),
			nested('flyoutbuy', 0, 20, fw, fh - 20, 'flyoutbuy')),
		seq('flyoutbuy', fw, fh - 20, sprite('ballimage', 10, 10, 60, 60, 'ballicon_house.ctx'), label('ballname', 80, 10, 170, 30, '', align=9),
			label('bonus', 80, 40, 170, 30, '', align=9, WRAPPING=1), nested('rechargeContent', 0, 80, fw, 140, 'recharge')),
		seq('flyoutspecials', fw, fh - 20, label('specialsText', 10, 10, fw - 20, 140,
			'Special balls: tap one to bowl with it. Each needs time to recharge after a throw.', WRAPPING=1),
			button('buttonDismiss', 20, 160, fw - 40, 50, 'OK', 'dismiss')),
		seq('recharge', fw, 140, label('wait', 0, 0, fw, 40, ''), label('pins', 0, 40, fw, 40, ''),
			button('recharge', 20, 84, fw - 40, 50, 'RECHARGE', 'recharge')), *tabs]


def write():
	write_pinsetter()
	write_spin_buttons()
	write_overview()
