"""The pro shop, bank, energy, currency and practice setup: their screens and store data."""
import make_assets
from make_assets import *

# A shop screen fills the screen under the top bar (TopBar.getTallHeight, 70), so AnimationViewScreen has nothing to
# stretch. Screens whose code loads them at a scale of their own carry that scale in the file (positions are as shown).
SW, SH = W, H - 70
MAIN_SCALE = (H - 336) / 1200  # MainScreen.getScaleFactor
BANK_SCALE = (H - 109) / 1427  # BankScreen.getScaleFactor
FONT = 'font_plain_24.bfnt'

IMAGES.update({'pin_pack1.png': 'ph_icon.png', 'oppQuickplay_none.png': 'ph_icon.png',
	'oil_quickplay_housePattern.png': 'ph_lane.png', 'oil_quickplay_shark.png': 'ph_lane.png',
	'location_quickplay_chameleon.png': 'ph_tile.png', 'previewLane.jpg': 'loadScreen.jpg'})

# Balls for sale (BowlingBall): id, name, number, tickets, pins, level (a level above the player's leaves pins only).
BALLS = (('blue', 'Blue Streak', 4001, 50, 2, 1), ('green', 'Green Machine', 4002, 0, 3, 99),
	('gold', 'Gold Rush', 4003, 0, 20, 99))
CATEGORIES = ['basic', 'ticket', 'pin']  # the ball screen's tabs, in order


@hook('alleys.plist')
def _alleys(alleys):
	# Venues are inventory items by number: the first one is the one every save starts with (InventoryData
	# INITIAL_VENUE); 1 and 2 are the favourite slots and bonus energy.
	for name, number in (('the_dive', 2000), ('generic', 2001)):
		alleys['alleys'][name]['idNumber'] = number


@hook('store.plist')
def _store(store):
	house = store['balls'][0]
	house['categories'] = ['basic']
	for ident, name, number, tickets, pins, level in BALLS:
		store['balls'].append(dict(house, id=ident, name=name, idNumber=number, tickets=tickets, pins=pins, level=level,
			categories=['basic', 'ticket' if tickets else 'pin']))
	store['proshopConfig'] = {'ball': {'categories': CATEGORIES}}
	# Pin packs sold for money (PinStore); their prices come from the billing service. The money tree gives its pins
	# day by day (MoneyTreeManager).
	store['pins'] = [{'productID': 'pins_10', 'pins': 10, 'price': 0.99, 'title': 'Handful'},
		{'productID': 'pins_60', 'pins': 60, 'price': 4.99, 'title': 'Bucket', 'bonus': '+20%'},
		{'productID': 'pins_130', 'pins': 130, 'price': 9.99, 'title': 'Barrel', 'bonus': '+30%'},
		{'productID': 'money_tree', 'pins': 100, 'price': 4.99, 'title': 'Money Tree', 'moneyTree': True,
			'moneyTreePins': 100, 'moneyTreeDays': 10}]
	store['iapGifts'] = {}
	# Energy for pins (EnergyStore): the refill is priced per batch of missing energy and shown on its own button.
	store['shopEnergy'] = [{'productID': 'refill', 'type': 'refillBatch', 'energy': 10, 'cost': 1, 'hidden': True},
		{'productID': 'max10', 'energy': 10, 'cost': 3}, {'productID': 'max25', 'energy': 25, 'cost': 10}]
	store['promoCodes'] = [{'uid': 1, 'code': 'STRIKE10', 'start': 0, 'end': 4102444800, 'pins': 10}]
	quickplay = store['quickplay']
	quickplay['opponents'] = [{'productID': 'opponent%d' % k, 'cost': cost} for k, cost in ((1, 3), (2, 10), (3, 25))]
	quickplay['venues'].append({'productID': 'generic', 'cost': 15})
	quickplay['oil'].append({'productID': 'shark', 'cost': 8})


@hook('button_fav_unlocked.animation')
def _favourite_slot(animation):
	# The slot shows its ball (FavoriteBallsView), which a drop lands on (FavoriteButton).
	for sequence in animation['sequences']:
		sequence['views'].insert(1, sprite('ballimage', 10, 5, 60, 60, 'ballicon_house.png'))


@hook('menu_main.animation')
def _menu_main(animation):
	# Practice (QuickplaySetup): the choice shown, the carousel of the mode's choices, and the play button.
	animation['sequences'].append(seq('slideout_quickplay', 400, 510,
		label('selectedItemName', 0, 0, 400, 50, ''), label('freedownload', 0, 50, 400, 30, ''),
		custom('quickplayOpponentCarousel', 0, 100, 400, 220, type='carousel'),
		button('buttonEnter', 100, 400, 200, 60, 'Play', 'playGame', focusable=True)))


def scaled(name, scale, *sequences):
	plist(name, {'scale': scale, 'sequences': list(sequences)})


def states(w, h, *views, up='ph_button.png'):
	"""A button's four states over the given views."""
	sequences = [seq(state, w, h, sprite('button', 0, 0, w, h, up if state == 'up' else image), *views)
		for state, image in STATES]
	return sequences


def dialog(name, *views):
	"""A dialog of its own (Dialog): its open and close sequences over a panel."""
	dw, dh = 640, 420
	views = [sprite('dialogPanel', 0, 0, dw, dh, 'ph_panel.png'), sprite('dialogTitleBar', 0, 0, dw, 60, 'ph_bar.png')] + list(views)
	animation(name, seq('dialog open', dw, dh, *views, duration=0.3), seq('dialog close', dw, dh, *views, duration=0.3))


def write_shop():
	back = sprite('storeBack', 0, 0, SW, SH, 'store_background_tile.png')
	# The main screen (MainScreen): its buttons open the other screens by task, and the promo code entry.
	tasks = (('button_balls', 'Balls', 'viewscreen:ball'), ('button_bank', 'Gold Pins', 'viewscreen:pin'),
		('button_energyStore', 'Energy', 'viewscreen:energy'))
	views = [back, label('storeTitle', 0, 0, SW, 60, 'PRO SHOP')]
	views += [custom(ident, 100 + i * 380, 150, 320, 200, type='button', style='button_storemain', title=title, task=task)
		for i, (ident, title, task) in enumerate(tasks)]
	views.append(button('button_promo', 490, 450, 300, 80, 'Promo Code', 'promocode', style='button_storepromo'))
	scaled('storeMainMenu.animation', MAIN_SCALE, seq('storemain', SW, SH, *views))
	# A button shows at the size of its own animation, loaded at its screen's scale.
	scaled('button_storemain.animation', MAIN_SCALE, *states(320, 200, label('buttonTitle', 0, 0, 320, 200, '')))
	scaled('button_storepromo.animation', MAIN_SCALE, *states(300, 80, label('buttonTitle', 0, 0, 300, 80, ''),
		up='ph_button_grey.png'))
	# The top bar's shop button while the shop is open (back) and after it has closed (TopBar).
	button_animation('button_proshopback.animation', 120, 48, 'Back')
	button_animation('button_proshop.animation', 120, 48)

	# The bank (BankScreen): six pin packs (item0..5) and the free pin actions under them.
	views = [back, label('bankTitle', 0, 0, SW, 60, 'GOLD PINS')]
	views += [custom('item%d' % i, 20 + i * 208, 70, 196, 300, type='storebutton') for i in range(6)]
	views.append(nested('bankActions', 0, 400, SW, 200, 'bankActionsNoTapjoy'))
	watch = custom('button_watch', 240, 40, 380, 100, type='button', style='button_bankaction', title='Watch a video',
		task='viewscreen:tapjoyVideo')
	convert = button('button_convert', 660, 40, 380, 100, 'Convert ^ to tickets', 'convertPinsToTickets', style='button_bankaction')
	offers = custom('button_offers', 20, 40, 200, 100, type='button', style='button_bankaction', title='Free ^',
		task='viewscreen:offerwall')
	scaled('storeBank.animation', BANK_SCALE, seq('bank', SW, SH, *views),
		seq('bankActions', SW, 200, offers, watch, convert), seq('bankActionsNoTapjoy', SW, 200, watch, convert))
	scaled('button_bankaction.animation', BANK_SCALE, *states(380, 100, label('buttonTitle', 0, 0, 380, 100, '')))
	scaled('button_storebuy_pins.animation', BANK_SCALE, *states(196, 300, label('title1', 0, 10, 196, 40, ''),
		sprite('image', 48, 60, 100, 100, 'pin_pack1.ctx'), label('title2', 0, 170, 196, 40, '', WRAPPING=1),
		label('bonusAmount', 0, 210, 196, 30, ''), label('price', 0, 250, 196, 40, '', FONT_NAME=FONT)))

	# The energy screen (EnergyScreen): max energy upgrades in a scroll view and the refill button.
	views = [back, label('energyTitle', 0, 0, SW, 60, 'ENERGY'),
		custom('scrollView', 20, 70, SW - 40, 300, type='scrollView'),
		button('button_refill1', 490, 420, 300, 140, 'Refill', 'refill', style='button_refill')]
	animation('storeMain.animation', seq('energy', SW, SH, *views))
	animation('storeitemscrollview.animation', seq('scrollview', 420, 300, custom('item0', 0, 0, 200, 300, type='storebutton'),
		custom('item1', 210, 0, 200, 300, type='storebutton')))
	animation('button_storebuy_energy.animation', *states(200, 300, label('title', 0, 20, 200, 120, 'ENERGY', WRAPPING=1),
		label('bonusAmount', 0, 150, 200, 40, ''), label('price', 0, 240, 200, 50, '')))
	animation('button_refill.animation', *states(300, 140, label('buttonTitle', 0, 10, 300, 60, ''),
		label('price', 0, 70, 300, 60, '')))
	# Not enough pins (NotEnoughPinsDialog): get more in the bank, or a video with offers.
	dialog('dialog_tapjoy.animation', label('dialogTitle', 0, 0, 640, 60, 'Not enough ^'),
		label('dialogText', 40, 80, 560, 160, 'You need more gold pins. Get more in the bank?', WRAPPING=1),
		button('button_tapjoy', 220, 260, 200, 60, 'Free ^', 'watch'),
		button('button_grey_L', 40, 346, 220, 54, 'Cancel', 'leftButton', style='button_grey'),
		button('button_blue_R', 380, 346, 220, 54, 'Get ^', 'rightButton'))


def write_balls():
	# The lane under the ball's 3D preview (BallPreviewView3D).
	make_assets.write('laneForPreview.cmdl', cmdl(*quads([(-0.5, 0.5, 0, 1, -3)])))
	FILES['laneForPreview.cmdl'] = 'laneForPreview.cmdl'
	# The ball screen (BallsScreen): category tabs, the ball list, the info pane under it and the favourite slots.
	lw, lh, ih = 860, 400, 250
	views = [sprite('ballsBack', 0, 0, SW, SH, 'store_background_tile.png'),
		custom('balllist', 0, 0, lw, lh), custom('ballinfo', 0, lh, lw, ih)]
	views += [custom('tab%d' % i, 880 + i * 130, 0, 120, 60, type='button', style='button_balltab', title=name.capitalize(),
		action='tab') for i, name in enumerate(CATEGORIES)]
	views.append(custom('favorites', 880, 80, 380, 540))
	slots = [label('favoritesTitle', 0, 0, 380, 40, 'FAVORITES')]
	slots += [custom('favorite%d' % i, 150, 50 + i * 95, 80, 80, type='button', style='button_fav_locked', action='tapFavorite',
		tag=i) for i in range(5)]
	# The drag tip beside a tapped empty slot (BallsScreenFavoritesView.setShowDragBallTip moves it to the slot).
	slots.append(nested('drag', 240, 50, 140, 80, 'dragstatic'))
	animation('balls.animation', seq('balls', SW, SH, *views), seq('favorites', 380, 540, *slots),
		seq('dragstatic', 140, 80, label('prompt', 0, 0, 140, 80, 'Drag a ball here', WRAPPING=1)))
	button_animation('button_balltab.animation', 120, 60, extra=[label('ownedCount', 0, 40, 120, 20, ''),
		sprite('new', 100, 0, 20, 20, 'ph_icon.png', COLOR_ALPHA=0)])
	# The list (BallListScrollView): two rows of four balls, copied for more; the unowned rows' backgrounds.
	bw, bh, dx, dy = 180, 150, 210, 170
	# An unowned row's background is one slot wide and widened to the left over the row's unowned balls.
	views = [sprite('unowned%d' % r, 20 + 3 * dx + bw + 10, 10 + r * dy, bw + 20, bh + 20, 'ph_tile.png', ANCHOR_X=1) for r in range(2)]
	views += [custom('ball%d' % i, 20 + (i % 4) * dx, 20 + (i // 4) * dy, bw, bh, type='button', style='button_ball_owned',
		action='ballinfo') for i in range(8)]
	views += [sprite('new0', 20 + bw - 30, 20, 30, 30, 'ph_icon.png'), sprite('balls_bkgrdtileover_png', 0, 0, 10, 20 + 2 * dy, 'ph_bar.png')]
	animation('ballList.animation', seq('scrollview', lw, 20 + 2 * dy, *views))
	for name, extra in (('owned', []), ('locked_currency', [sprite('lock', 5, 5, 30, 30, 'ph_icon.png')]),
			('locked_level', [label('levelNumber', 0, 110, bw, 40, '')]), ('unlock', [])):
		duration = 0.5 if name == 'unlock' else 0
		animation('button_ball_%s.animation' % name, *[dict(s, duration=duration) if duration else s for s in
			states(bw, bh, sprite('ballimage', 45, 20, 90, 90, 'ballicon_house.ctx'), *extra)])
	# The info pane (BallInfoPane): name, bonus, stats, and the purchase part for the ball's state.
	bars = [label(title, 300, 50 + i * 40, 120, 30, title) for i, title in enumerate(('Power', 'Hook', 'Control'))]
	bars += [custom(ident, 430, 55 + i * 40, 160, 20) for i, ident in enumerate(('powerBar', 'hookBar', 'controlBar'))]
	info = [sprite('infoBack', 0, 0, lw, ih, 'ph_panel.png'), label('ballname', 0, 0, lw, 40, ''),
		sprite('ballimage', 20, 50, 150, 150, 'ballicon_house.ctx'), *bars, label('bonus', 200, 180, 400, 60, '', WRAPPING=1),
		nested('purchase', 620, 40, 220, 200, 'buy_owned'),
		button('collapse', lw - 60, 0, 60, 40, 'X', 'collapse', style='button_grey')]
	pane = [nested('ballinfo', 0, 0, lw, ih, 'ballinfo')]
	animation('ballinfo.animation', seq('ballinfo', lw, ih, *info),
		seq('ballinfo_in', lw, ih, *pane, duration=0.2), seq('ballinfo_static', lw, ih, *pane),
		seq('ballinfo_out', lw, ih, *pane, duration=0.2),
		seq('buy_owned', 220, 200, label('ownedText', 0, 0, 220, 40, 'OWNED'),
			button('favorite', 10, 50, 200, 60, 'Favorite', 'favorite'), button('use', 10, 120, 200, 60, 'Use', 'use')),
		# A price label over its buy button, so that the price shows on it.
		seq('buy_pinstickets', 220, 200, button('buyTickets', 10, 10, 200, 80, '', 'buytickets', style='button_buyball'),
			label('tickets', 10, 10, 200, 80, ''), button('buyPins', 10, 110, 200, 80, '', 'buypins', style='button_buyball'),
			label('pins', 10, 110, 200, 80, '')),
		seq('buy_pins', 220, 200, sprite('lock_large_png', 0, 0, 40, 40, 'ph_icon.png'), label('level', 40, 0, 180, 40, ''),
			button('buyPins', 10, 110, 200, 80, '', 'buypins', style='button_buyball'), label('pins', 10, 110, 200, 80, '')))
	button_animation('button_buyball.animation', 200, 80)
	animation('powerbar_grey.animation', seq('static', 160, 20, sprite('powerbar_back', 0, 0, 160, 20, 'ph_bar.png'),
		sprite('powerbar_fill', 0, 0, 0, 20, 'ph_button_grey.png')),
		seq('fillGlow', 160, 20, sprite('powerbar_back', 0, 0, 160, 20, 'ph_bar.png'),
			sprite('powerbar_fill', 0, 0, [(0, 0), (0.5, 160)], 20, 'ph_button_grey.png'),
			sprite('powerbar_glow', 0, 0, [(0, 0), (0.5, 160)], 20, 'ph_white.png', COLOR_ALPHA=0.3), duration=0.5))


def write_dialogs():
	# Convert pins to tickets (ConvertDialog): the amounts, and fewer or more pins.
	animation('dialogcontent_convert.animation', seq('content', 560, 250,
		label('fromAmount', 0, 40, 200, 80, ''), label('arrow', 200, 40, 160, 80, '>'), label('toAmount', 360, 40, 200, 80, ''),
		button('less', 60, 150, 120, 60, '-', 'less', style='button_grey'), button('more', 380, 150, 120, 60, '+', 'more')))
	animation('dialogcontent_promo_result.animation', seq('content', 560, 250, label('title', 0, 0, 560, 60, ''),
		sprite('itemImage', 230, 70, 100, 100, 'ballicon_house.ctx'), label('subtitle', 0, 180, 560, 60, '', WRAPPING=1)))
	animation('dialogcontent_money_tree_claim.animation', seq('content', 560, 250, label('topText', 0, 0, 560, 100, '', WRAPPING=1),
		label('awardAmount', 0, 120, 560, 80, '')))
	# A small dialog (ContentDialog.DialogSize.SMALL), for the wait for a video (LoadingDialog).
	dw, dh = 480, 300
	views = [sprite('dialogPanel', 0, 0, dw, dh, 'ph_panel.png'), sprite('dialogTitleBar', 0, 0, dw, 60, 'ph_bar.png'),
		label('dialogTitle', 0, 0, dw, 60, ''), nested('contentseq', 20, 70, 440, 140, 'content'),
		button('button_grey_L', 20, 230, 200, 54, '', 'leftButton', style='button_grey'),
		button('button_blue_R', dw - 220, 230, 200, 54, '', 'rightButton')]
	animation('dialog_sourcesm.animation', seq('dialog open', dw, dh, *views, duration=0.3),
		seq('dialog close', dw, dh, *views, duration=0.3), seq('content', 440, 140, custom('content', 0, 0, 440, 140, type='instance')))
	animation('dialogcontent_loading.animation', seq('content', 440, 140, label('loadingText', 0, 0, 440, 140, 'Loading...')))


def write_practice():
	# The practice carousel (QuickplaySetup): two item slots set the spacing of the rest and the width holds both; an
	# item is a button with its picture and price (QuickplayContentItem).
	animation('shopCarouselSpacing.animation', seq('bankCarouselSpacing', 800, 220,
		custom('shopItem0', 0, 0, 400, 220), custom('shopItem1', 400, 0, 400, 220)))
	animation('quickplay_item.animation', *states(400, 220, sprite('itemImage', 125, 10, 150, 150, 'location_quickplay_chameleon.ctx'),
		label('itemCost', 0, 170, 400, 40, ''), label('saveTitle', 0, 0, 120, 30, 'Save'), label('saveAmount', 0, 30, 120, 30, '')))


def write():
	write_shop()
	write_balls()
	write_dialogs()
	write_practice()
