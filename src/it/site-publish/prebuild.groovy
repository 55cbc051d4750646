// a bare repository with a docs branch, and a built site to publish
def run = { File dir, String... args ->
    def p = (['git', '-c', 'user.name=Invoker', '-c', 'user.email=invoker@example.org'] + args.toList()).execute(null, dir)
    assert p.waitFor() == 0 : p.errorStream.text
}
run(basedir, 'init', '-q', '--bare', 'remote.git')
def work = new File(basedir, 'target/work')
work.mkdirs()
run(work, 'init', '-q', '-b', 'docs')
new File(work, 'README.md').text = 'docs\n'
run(work, 'add', 'README.md')
run(work, 'commit', '-q', '-m', 'start')
run(work, 'push', '-q', new File(basedir, 'remote.git').path, 'docs')
new File(basedir, 'target/site/css').mkdirs()
new File(basedir, 'target/site/index.html').text = '<html>site</html>\n'
new File(basedir, 'target/site/css/site.css').text = 'body {}\n'
return true // the invoker skips the build when this script returns another value
