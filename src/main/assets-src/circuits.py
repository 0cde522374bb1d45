"""Career circuits and tournaments: tournament info and entry, buying a circuit, venue packages."""
from make_assets import *


def write():
	pass
