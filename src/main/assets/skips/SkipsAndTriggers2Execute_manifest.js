{
	"manifest": "SkipsAndTriggers2Execute_manifest.js",
	"version": "1",
	"scripts": ["SkipsAndTriggers2Execute.js"]
}
