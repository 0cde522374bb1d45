"""A game bowled to its end: the pinsetter, the spin buttons, the result screens after a game."""
from make_assets import *


def write():
	pass
