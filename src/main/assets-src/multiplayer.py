"""Multiplayer screens: identity, match, invitations, taunts, results."""
from make_assets import *

SW = 400  # the main menu's slideout content (slideout_content) is 400 wide
IMAGES['profileImage.png'] = 'ph_icon.png'  # the identity buttons' picture, which the code substitutes


def identity_button(ident, x, y, action):
	"""A choice of what automatched opponents see (MultiplayerIdentificationAnimationDelegate): the code fills the
	title, and "name" and "profileImage" of the button's own animation (button_gplusmulti)."""
	return custom(ident, x, y, 260, 150, type='button', style='button_gplusmulti', action=action)


@hook('menu_main.animation')
def _menu_main(animation):
	sequences = animation['sequences']
	slideout_h = 510
	# MultiplayerInfo: today's challenge and its reward; Enter opens the services' opponent picker.
	sequences.append(seq('slideout_multiplayerInfo', SW, slideout_h,
		label('multiplayerTitle', 0, 0, SW, 50, 'Online Multiplayer'),
		label('challengeTitle', 0, 60, SW, 30, "Today's challenge"),
		label('challengeDescription', 0, 90, SW, 80, '', WRAPPING=1),
		nested('challengeReward', 100, 180, 200, 40, 'challengeReward'),
		label('completeText', 0, 180, SW, 40, 'Complete!', COLOR_ALPHA=0),
		label('winsTodayTitle', 0, 240, 250, 40, 'Wins today'), label('winsToday', 250, 240, 150, 40, '0'),
		button('buttonEnter', 100, 400, 200, 60, 'Play Online', 'multiplayerEnter', focusable=True)))
	sequences.append(seq('challengeReward', 200, 40, sprite('rewardType', 0, 0, 40, 40, 'ph_icon.png'),
		label('rewardAmt', 50, 0, 150, 40, '')))
	# MultiplayerSetup: the opponent of the room, and Bowl (enabled once the players' order is settled).
	stats = [('Wins', 'wins'), ('Ties', 'ties'), ('Losses', 'losses'), ('Forfeits', 'forfeits'),
		('Average', 'lifetimeAverage'), ('Career', 'gameProgressPercent'), ('Level', 'levelNumber')]
	views = [custom('profileImage', 0, 0, 100, 100), label('opponentName', 110, 0, 290, 100, '', WRAPPING=1)]
	for i, (title, ident) in enumerate(stats):
		views += [label(ident + 'Title', 0, 110 + i * 36, 200, 36, title), label(ident, 200, 110 + i * 36, 200, 36, '')]
	views.append(custom('button_multiplayerBowl', 100, 400, 200, 70, type='button'))
	sequences.append(seq('slideout_multiplayerOpponentInfo', SW, slideout_h, *views))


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
