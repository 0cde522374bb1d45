"""What the game's servers feed: daily spin, mulligan, the online tournament, the inbox."""
from make_assets import *


def write():
	pass
