{
	"manifest": "SkipsAndTriggers2Execute_manifest.js",
	"version": "2",
	"scripts": ["SkipsAndTriggers2Execute.js"]
}
