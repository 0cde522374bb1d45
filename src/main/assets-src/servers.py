"""What the game's servers feed: daily spin, mulligan, the online tournament, the inbox."""
from make_assets import *

# The stand-in for the game's servers (stubs/server/server.py) on this machine.
SERVER = 'http://localhost:18642/'


@hook('build.plist')
def _build(build):
	# The analytics session control (AnalyticsClient) and the marketing server (Sauron) at the stand-in.
	build['buildflags'].update(analyticsHost='localhost', analyticsURL=SERVER + 'sessionControl',
		useDevServer=True, devServer=SERVER)


def write():
	pass
