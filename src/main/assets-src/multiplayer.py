"""Multiplayer screens: identity, match, invitations, taunts, results."""
from make_assets import *

SW = 400  # the main menu's slideout content (slideout_content) is 400 wide
IMAGES['profileImage.png'] = 'ph_icon.png'  # the identity buttons' picture, which the code substitutes
EMOTES = (('angerAnimation', 'emote_Angry'), ('celebratoryAnimation', 'emote_Celebratory'), ('sadAnimation', 'emote_Sad'),
	('shockedAnimation', 'emote_Shocked'))  # by TauntStyle: the emote's sequence and icon
for _, icon in EMOTES:
	IMAGES[icon + '.png'] = 'ph_icon.png'
IMAGES['location_quickplay_theDive.png'] = 'ph_tile.png'  # the venue picture a saved game's card substitutes


def identity_button(ident, x, y, action):
	"""A choice of what automatched opponents see (MultiplayerIdentificationAnimationDelegate): the code fills the
	title, and "name" and "profileImage" of the button's own animation (button_gplusmulti)."""
	return custom(ident, x, y, 260, 150, type='button', style='button_gplusmulti', action=action)


@hook('menu_main.animation')
def _menu_main(animation):
	sequences = animation['sequences']
	by_name = {s['name']: s for s in sequences}
	slideout_h = 510
	# A menu pushed over a slideout (Multiplayer's match menu over its info) closes the slideout while its list slides
	# in, then opens its own when the list is in: the slideout closes first, or its end would close the new one.
	by_name['slideout_in']['duration'] = min(by_name['slideout_in']['duration'], 0.2)
	# MultiplayerInfo: today's challenge and its reward; Enter opens the services' opponent picker.
	sequences.append(seq('slideout_multiplayerInfo', SW, slideout_h,
		label('multiplayerTitle', 0, 0, SW, 50, 'Online Multiplayer'),
		label('challengeTitle', 0, 60, SW, 30, "Today's challenge"),
		label('challengeDescription', 0, 90, SW, 80, '', WRAPPING=1),
		nested('challengeReward', 100, 180, 200, 40, 'challengeReward'),
		label('completeText', 0, 180, SW, 40, 'Complete!', COLOR_ALPHA=0),
		label('winsTodayTitle', 0, 240, 250, 40, 'Wins today'), label('winsToday', 250, 240, 150, 40, '0'),
		button('buttonEnter', 100, 400, 200, 60, 'Play Online', 'multiplayerEnter', focusable=True)))
	if 'challengeReward' not in by_name:  # the reward of a challenge, which the tournaments' info shows too
		sequences.append(seq('challengeReward', 200, 40, sprite('rewardType', 0, 0, 40, 40, 'ph_icon.png'),
			label('rewardAmt', 50, 0, 150, 40, '')))
	# MultiplayerSetup: the opponent of the room, and Bowl (enabled once the players' order is settled).
	stats = [('Wins', 'wins'), ('Ties', 'ties'), ('Losses', 'losses'), ('Forfeits', 'forfeits'),
		('Average', 'lifetimeAverage'), ('Career', 'gameProgressPercent'), ('Level', 'levelNumber')]
	views = [custom('profileImage', 0, 0, 100, 100), label('opponentName', 110, 0, 290, 100, '', WRAPPING=1)]
	for i, (title, ident) in enumerate(stats):
		views += [label(ident + 'Title', 0, 110 + i * 36, 200, 36, title), label(ident, 200, 110 + i * 36, 200, 36, '')]
	bowl = custom('button_multiplayerBowl', 100, 400, 200, 70, type='button')
	sequences.append(seq('slideout_multiplayerOpponentInfo', SW, slideout_h, *views, bowl))
	# The match's location or oil pattern (QuickplaySetup's views, as in practice), and Bowl.
	sequences.append(seq('slideout_multiplayer', SW, slideout_h, label('selectedItemName', 0, 0, SW, 50, ''),
		label('freedownload', 0, 50, SW, 30, ''), custom('quickplayOpponentCarousel', 0, 90, SW, 280, type='carousel'), bowl))


@hook('alleys.plist')
def _alleys(alleys):
	# A game checks its challenge after every ball (ChallengeCompletionComponent, which the venue's extra components
	# add): a completed tournament challenge unlocks its achievement with the game services.
	for alley in alleys['alleys'].values():
		alley['extraGameComponents'] = ['com.welronix.pbachallenge.game.components.ChallengeCompletionComponent']


@hook('menuTab.animation')
def _menu_tab(animation):
	# This is a build with Google's game services (build.plist): the tab slides in with their variant, which has Quests.
	width = next(s['width'] for s in animation['sequences'] if s['name'] == 'menuTabContentGoogle')
	for sequence in animation['sequences']:
		if sequence['name'] in ('menuTabIn', 'menuTabOut'):
			sequence['width'] = width
			tab = sequence['views'][0]
			tab['frames'].update(frames(SEQUENCE_NAME='menuTabContentGoogle', SIZE_X=width))
		for view in sequence['views']:  # Quests in a style of its own size, clear of the buttons after it
			if view['id'] == 'button_quests':
				view['config']['style'] = 'button_quests'


def write():
	# The identity question (MultiplayerIdentificationDialog), asked before the first online match; Settings >
	# Multiplayer (slideout_gplusmulti) shows the same two choices with the same button style.
	dw, dh = 640, 420
	views = [sprite('dialogPanel', 0, 0, dw, dh, 'ph_panel.png'), sprite('dialogTitleBar', 0, 0, dw, 60, 'ph_bar.png'),
		label('dialogTitle', 0, 0, dw, 60, 'Multiplayer'),
		label('dialogText', 20, 70, dw - 40, 60, 'What should opponents you are matched with see?', WRAPPING=1),
		identity_button('button_anon', 40, 150, 'anon'), identity_button('button_fullname', dw - 300, 150, 'fullname')]
	animation('dialog_gplusmulti.animation', seq('dialog open', dw, dh, *views, duration=0.3),
		seq('dialog close', dw, dh, *views, duration=0.3))
	animation('button_gplusmulti.animation', *[seq(state, 260, 150, sprite('button', 0, 0, 260, 150, image),
		sprite('profileImage', 80, 10, 100, 100, 'profileImage.ctx'), label('name', 0, 110, 260, 20, ''),
		label('buttonTitle', 0, 128, 260, 22, '')) for state, image in STATES])
	button_animation('button_quests.animation', 70, 70)  # the menu tab's Quests (game services variant)
	# Bowl in the match menu, with the energy it costs.
	button_animation('button_multiplayerBowl.animation', 200, 70, extra=[label('energyAmount', 140, 0, 60, 30, '')])
	# A received invitation (InviteView) under the top bar: who invites, accept or decline.
	iw, ih = 520, 100
	invite = [sprite('inviteBack', 0, 0, iw, ih, 'ph_bar.png'), custom('multiplayerInvitePicture', 10, 10, 80, 80),
		label('multiplayerInviteName', 100, 0, 200, 50, ''), label('multiplayerInviteText', 100, 50, 200, 50, 'invites you to play'),
		button('button_acceptInvite', 310, 25, 100, 50, 'Accept', 'acceptInvite'),
		button('button_declineInvite', 415, 25, 100, 50, 'Decline', 'declineInvite', style='button_grey')]
	animation('multiplayerInvite.animation', seq('multiplayerInvite', iw, ih, *invite),
		seq('in', iw, ih, nested('multiplayerInvite', [(0, -iw), (0.3, 0)], 0, iw, ih, 'multiplayerInvite'), duration=0.3),
		seq('out', iw, ih, nested('multiplayerInvite', [(0, 0), (0.3, -iw)], 0, iw, ih, 'multiplayerInvite'), duration=0.3))
	# Taunts in an online match (TauntsView): the player's emote buttons ("player", collapsed or expanded) and the
	# opponent with the emote they send; the emote buttons' tags are TauntStyle's numbers.
	emotes = [custom('emoteButton%d' % i, 90 * i, 0, 80, 80, type='button', style='button_emote', action='emote', tag=i)
		for i in range(4)]
	hide = custom('HideEmotesButton', 360, 0, 80, 80, type='button', style='button_hideEmotes', action='hideEmotes')
	show = custom('ShowEmotesButton', 360, 0, 80, 80, type='button', style='button_showEmotes', action='showEmotes')
	player = {'collapsed': [show], 'expanded': emotes + [hide], 'emoting': [nested('playerEmote', 360, 0, 80, 80, 'playerEmote')],
		'disabled': [sprite('emotesOff', 360, 0, 80, 80, 'ph_button_disabled.png')]}
	player.update({'collapsed2expanded': player['expanded'], 'expanded2collapsed': player['collapsed'],
		'expanded2emoting': player['emoting']})
	def ui(name, y):
		return seq(name, W, H, nested('opponent', W - 300, 80, 300, 100, 'opponent'),
			nested('opponentEmote', W - 300, 180, 80, 80, 'opponentEmoteIdle'), nested('player', W - 450, y, 440, 80, 'collapsed'))
	animation('tauntUI.animation', ui('UI_yourTurn', H - 200), ui('UI_yourTurn_noBalls', H - 100), ui('UI_opponentsTurn', H - 100),
		*[seq(name, 440, 80, *views, duration=0.3 if '2' in name else 0) for name, views in player.items()],
		seq('playerEmote', 80, 80, custom('profileImage', 0, 0, 40, 40),
			nested('playerEmoteAnimation', 20, 20, 60, 60, 'angerAnimation'), duration=2),
		seq('opponent', 300, 100, custom('opponentImage', 0, 0, 100, 100), label('opponentName', 110, 0, 190, 100, '')),
		seq('opponentEmote', 80, 80, nested('opponentEmoteAnimation', 0, 0, 80, 80, 'shockedAnimation'), duration=2),
		seq('opponentEmoteIdle', 80, 80),
		*[seq(name, 60, 60, sprite('icon', 0, 0, 60, 60, icon + '.ctx')) for name, icon in EMOTES])
	# An emote button shows its taunt's icon ("icon", drawn with the angry one); show and hide carry the player's picture.
	animation('button_emote.animation', *[seq(state, 80, 80, sprite('button', 0, 0, 80, 80, image),
		sprite('icon', 10, 10, 60, 60, 'emote_Angry.ctx')) for state, image in STATES])
	for name, word in (('button_showEmotes', 'Taunt'), ('button_hideEmotes', 'Hide')):
		button_animation(name + '.animation', 80, 80, word, extra=[custom('profileImage', 20, 5, 40, 40)])
	# The result of an online match (MultiplayerResultScreen): both players' records against each other, the points,
	# the multiplayer leaderboard's top five ("ranks", "loadingMain" while it loads), rematch and next.
	rw, rh = 900, 560
	results = [sprite('resultsBack', 0, 0, rw, rh, 'ph_panel.png'), label('mpResultsTitle', 0, 0, rw, 60, '')]
	for n, x in ((1, 0), (2, 450)):
		results += [custom('playerImageBig%d' % n, x + 20, 70, 80, 80), label('player%dname' % n, x + 110, 70, 230, 40, ''),
			label('player%dwinLose' % n, x + 340, 70, 100, 40, '')]
		results += [label('player%d%s' % (n, key), x + 110 + 85 * i, 115, 80, 30, '') for i, key in
			enumerate(('winNum', 'tiesNum', 'lossNum', 'avgNum'))]
	results += [label(ident, 20 + 150 * i, 160, 140, 40, '') for i, ident in enumerate(('gameScoreNum', 'winBonusNum', 'newTotalNum'))]
	results += [nested('ranks', 20, 210, 560, 280, 'loadingMain'), nested('rematch', 620, 420, 260, 60, 'rematch_available'),
		button('button_next', 620, 490, 260, 60, 'Next', 'next')]
	ranks = []
	for i in range(5):
		ranks += [sprite('rankHighlight%d' % i, 0, 50 * i, 560, 48, 'ph_button_selected.png'), label('rank%d' % i, 0, 50 * i, 50, 48, ''),
			custom('playerImage%d' % i, 60, 50 * i, 48, 48), label('bowlerName%d' % i, 120, 50 * i, 300, 48, ''),
			label('bowlerScore%d' % i, 430, 50 * i, 130, 48, '')]
	rematch = lambda state: seq('rematch_' + state, 260, 60, button('button_rematch', 0, 0, 260, 60, 'Rematch', 'rematch'))
	animation('gamedisplay_mpResults.animation', seq('GameInfoDisplay_open', rw, rh, *results, duration=0.3),
		seq('GameInfoDisplay_close', rw, rh, *results, duration=0.3),
		seq('loadingMain', 560, 280, label('loadingText', 0, 0, 560, 280, 'Loading...')),
		seq('ranks', 560, 280, *ranks, label('noFriends', 0, 250, 560, 30, 'Invite your friends to play!')),
		*[rematch(state) for state in ('available', 'challenged', 'disabled')])
	# Two versions of the save (ConflictScene): each on its card (conflictGame, index 0 this device's, 1 the other),
	# kept with its Keep button.
	cw, ch = 560, 520
	animation('conflictScene.animation', seq('ConflictScene', W, H, sprite('conflictBack', 0, 0, W, H, 'ph_tile.png'),
		nested('content', 0, 0, W, H, 'Content')),
		seq('Content', W, H, label('conflict_title', 0, 80, W, 60, 'choose a game to keep'),
			*[custom('conflictGame%d' % i, 60 + i * (cw + 40), 160, cw, ch, type='conflictGame', index=i) for i in range(2)]))
	playing = [label('tournamentName', 0, 0, cw, 30, ''), sprite('location', 0, 30, 120, 80, 'location_quickplay_theDive.ctx'),
		label('place', 130, 30, 200, 30, ''), label('average', 130, 60, 200, 30, ''), label('round', 340, 30, 220, 30, ''),
		label('frame', 340, 60, 220, 30, ''), label('score', 130, 90, 200, 30, '')]
	opponent = [custom('opponentImage', 0, 120, 60, 60), label('opponentName', 70, 120, 300, 30, ''),
		label('proStatus', 70, 150, 300, 30, '')]
	animation('conflictGame.animation', seq('game', cw, ch, sprite('cardBack', 0, 0, cw, ch, 'ph_panel.png'),
		label('saving_device_name', 20, 10, cw - 40, 40, ''), label('date', 20, 50, cw - 40, 30, ''),
		label('play_time', 20, 80, cw - 40, 30, ''), nested('LevelAndCash', 20, 120, cw - 40, 60, 'LevelAndCash'),
		nested('playing', 20, 190, cw - 40, 190, 'noGame'),
		button('KeepButton', cw // 2 - 100, ch - 80, 200, 60, 'Keep', 'resume', focusable=True)),
		seq('LevelAndCash', cw - 40, 60, nested('lvlNumber', 0, 0, 56, 56, 'lvlStatic'),
			custom('expBar', 66, 20, 160, 20, type='expBar', style='powerbar_blue'), label('ticketTotal', 240, 0, 130, 60, ''),
			label('pinTotal', 380, 0, 140, 60, '')),
		seq('lvlStatic', 56, 56, sprite('lvlBack', 0, 0, 56, 56, 'ph_exp.png'), label('levelNumber', 0, 0, 56, 56, '')),
		seq('noGame', cw - 40, 190, label('noGameText', 0, 0, cw - 40, 40, 'No game in progress')),
		seq('betweenRounds', cw - 40, 190, *playing), seq('pinfall', cw - 40, 190, *playing),
		seq('elimination', cw - 40, 190, *playing, *opponent))
	# While the save is opened again (CloudSaveNotReadyScene).
	animation('dialog_cloud_save_loading.animation', seq('dialog', 480, 160, sprite('dialogPanel', 0, 0, 480, 160, 'ph_panel.png'),
		label('loadingText', 0, 0, 480, 160, 'Loading your game...')))
