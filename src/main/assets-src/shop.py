"""The pro shop, bank, energy, currency and practice setup: their screens and store data."""
from make_assets import *


def write():
	pass
