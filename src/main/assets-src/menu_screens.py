"""The main menu's screens: settings, profile, stats and trophies, help, about, the tab's buttons, promo code, cheats."""
from make_assets import *


def write():
	pass
