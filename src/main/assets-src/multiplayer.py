"""Multiplayer screens: identity, match, invitations, taunts, results."""
from make_assets import *


def write():
	pass
