"""Career circuits and tournaments: tournament info and entry, buying a circuit, venue packages."""
import gzip
import io
import tarfile

from make_assets import *
from make_assets import write as write_file  # this module's write() is its own part's

SW, SH = 400, 510  # the main menu's slideout content (slideout_content)
SERVER_FILES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', '..', 'stubs', 'server', 'files')
# The venue that comes in a package (Career 3's first tournament plays there), its files as the package holds them
# (RemotePackageManager: a .tar.gz unpacked into its own folder; "package://<name>:<file>" names a file in it), and
# where the local server stand-in serves it.
VENUE, PACKAGE = 'harbor_lanes', 'harbor_lanes.tar.gz'
PACKAGE_URL = 'http://localhost:18642/files/' + PACKAGE
IMAGES.update({name + '.png': 'ph_tile.png' for name in ('location_quickplay_chameleon', 'location_quickplay_pba')})


def package():
	"""The venue's lane texture and model in a tar.gz, the same bytes on every run."""
	files = {'harbor_lane.png': png((70, 130, 170)), 'harbor_alley.cmdl': open(os.path.join(ASSETS, 'alley.cmdl'), 'rb').read()}
	tar = io.BytesIO()
	with tarfile.open(fileobj=tar, mode='w', format=tarfile.USTAR_FORMAT) as archive:
		for name, data in sorted(files.items()):
			info = tarfile.TarInfo(name)
			info.size, info.mode = len(data), 0o644
			archive.addfile(info, io.BytesIO(data))
	return gzip.compress(tar.getvalue(), mtime=0)


@hook('alleys.plist')
def _alleys(alleys):
	data = package()
	alleys['alleys'][VENUE] = dict(alleys['alleys']['the_dive'], name='Harbor Lanes', idNumber=2002, packages=[VENUE],
		texture='package://%s:harbor_lane.png' % PACKAGE, mainModel='package://%s:harbor_alley.cmdl' % PACKAGE)
	alleys['packages'][VENUE] = {'url': PACKAGE_URL, 'size': len(data)}
	os.makedirs(SERVER_FILES, exist_ok=True)
	with open(os.path.join(SERVER_FILES, PACKAGE), 'wb') as f:
		f.write(data)


@hook('data.plist')
def _data(data):
	# The last career circuit is the one CircuitList names (with no tournament in progress it opens Bonus once it's done).
	[circuit for circuit in data['circuits'] if circuit['type'] == 'career'][-1]['name'] = 'Tournament of Champions'
	first = data['circuits'][2]['games'][0]
	data['games'][first].update(venue=VENUE, loc='Harbor Lanes')


@hook('menu_main.animation')
def _menu_main(animation):
	sequences = animation['sequences']
	named = {s['name']: s for s in sequences}
	# The nav bar (menuNav: back, the circuit list's Career and Bonus tabs) plays beside the title, not inside
	# navTitle_static, whose touches MenuView turns off.
	nav = []
	for name in ('navTitle_static', 'navTitle_in', 'navTitle_out'):
		nav += [v for v in named[name]['views'] if v['id'] == 'menuNav']
		named[name]['views'] = [v for v in named[name]['views'] if v['id'] != 'menuNav']
	for name in ('menuMain_in', 'menuMain_static', 'menuMain_out'):
		views = named[name]['views']
		if nav and not any(v['id'] == 'menuNav' for v in views):
			views.insert(1, nav[0])
	for view in named['menuCircuitNav']['views']:  # the tab ids CircuitList and its focus read
		view['id'] = {'button_career': 'careerButton', 'button_bonus': 'bonusButton'}.get(view['id'], view['id'])
	# TournamentInfo: venue, best result, star, specs, three payouts, the challenge and its reward, Enter.
	info = [label('tourneyLocation', 0, 0, SW, 40, ''), label('bestResultText', 0, 45, 330, 40, ''),
		sprite('starImage', 340, 40, 50, 50, 'star_gold_large.ctx'),
		label('tourneyDescription', 0, 90, SW, 40, '', WRAPPING=1), label('tourneySpecs', 0, 130, SW, 40, '')]
	info += [custom('payoutAmount%d' % i, i * 135, 175, 130, 70, type='instance', style='payoutAmount') for i in range(3)]
	info += [label('challengeDescription', 0, 255, SW, 50, '', WRAPPING=1),
		nested('challengeReward', 100, 310, 200, 40, 'challengeReward'),
		label('completeText', 0, 310, SW, 40, 'Complete!', COLOR_ALPHA=0),
		custom('button_leaderboards_sm', 20, 420, 90, 70, type='button'),
		button('buttonEnter', 140, 420, 240, 70, 'ENTER', 'enterTourney', focusable=True)]
	sequences.append(seq('slideout_tourneyInfo', SW, SH, *info))
	if 'challengeReward' not in named:
		sequences.append(seq('challengeReward', 200, 40, sprite('rewardType', 0, 0, 40, 40, 'ph_icon.png'),
			label('rewardAmt', 50, 0, 150, 40, '')))
	# BuyCircuit (a locked circuit: its venue and price) and TournamentVenueDownload (a venue not downloaded yet).
	sequences.append(seq('slideout_buyCircuit', SW, SH, sprite('itemImage', 50, 60, 300, 200, 'location_quickplay_chameleon.ctx'),
		label('circuitname', 0, 0, SW, 50, ''), label('unlockText', 0, 280, SW, 40, 'Unlock this circuit'),
		custom('button_buyCircuit', 100, 400, 200, 70, type='button')))
	sequences.append(seq('slideout_downloadVenue', SW, SH, sprite('itemImage', 50, 60, 300, 200, 'location_quickplay_chameleon.ctx'),
		label('venuename', 0, 0, SW, 50, ''), label('downloadText', 0, 280, SW, 40, 'This venue must be downloaded'),
		custom('button_downloadfree', 100, 400, 200, 70, type='button', style='button_downloadfree', action='downloadvenue',
			focusable=True)))


def write():
	animation('payoutAmount.animation', seq('payoutAmount', 130, 70, label('placeText', 0, 0, 130, 30, ''),
		label('rewardAmt', 0, 35, 130, 35, '')))
	button_animation('button_leaderboards_sm.animation', 90, 70, 'Ranks')
	button_animation('button_downloadfree.animation', 200, 70, 'Download')
	# The price on a locked circuit's buy button, in tickets or pins (the code removes the other).
	animation('button_buyCircuit.animation', *[seq(state, 200, 70, sprite('button', 0, 0, 200, 70, image),
		sprite('tickets', 10, 15, 40, 40, 'currency_ticket_small.ctx'), sprite('pins', 10, 15, 40, 40, 'currency_pin_small_rotated.ctx'),
		label('amount', 50, 0, 150, 70, ''), *([label('amount_glow', 50, 0, 150, 70, '', COLOR_ALPHA=0.5)] if state == 'down' else []))
		for state, image in STATES])
	# Not enough energy for a tournament's fee: refill now for pins, go to the shop, or don't play.
	dw, dh = 640, 420
	views = [sprite('dialogPanel', 0, 0, dw, dh, 'ph_panel.png'), label('dialogTitle', 0, 0, dw, 60, 'Not enough energy'),
		label('dialogContentSmall', 40, 76, 560, 100, '', WRAPPING=1), label('dialogContentLarge', 40, 180, 560, 100, '', WRAPPING=1),
		button('button_grey_L', 20, 346, 190, 54, "Don't play", 'leftButton', style='button_grey'),
		button('button_refill', 225, 346, 190, 54, 'Refill', 'refill'), button('button_blue_R', 430, 346, 190, 54, 'Shop', 'rightButton')]
	animation('dialog_notEnough_refill.animation', seq('dialog open', dw, dh, *views, duration=0.3),
		seq('dialog close', dw, dh, *views, duration=0.3))
	# The venue download: the prompt (VenueDownloadPromptDialog) and its progress (VenueDownloadingDialog).
	animation('dialogcontent_venuedownload.animation', seq('content', 560, 250,
		sprite('venueimage', 0, 0, 200, 140, 'location_quickplay_chameleon.ctx'), label('venuename', 210, 0, 350, 50, ''),
		label('venuesize', 210, 60, 350, 40, ''), nested('prompt', 0, 160, 560, 80, 'free')),
		seq('free', 560, 80, label('freeText', 0, 0, 560, 80, 'Download this venue for free?')),
		seq('buy', 560, 80, label('buyText', 0, 0, 400, 80, 'Buy this venue for'), label('venueprice', 400, 0, 160, 80, '')))
	animation('dialogcontent_downloadingvenue.animation', seq('downloadingvenue', 560, 250,
		label('venuename', 0, 0, 560, 50, ''), custom('powerbarGreen', 80, 100, 400, 30, type='powerbar', style='powerbar_green'),
		label('venuesize', 0, 150, 560, 50, '')))
