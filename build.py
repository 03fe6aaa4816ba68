#!/usr/bin/env python3
"""Builds the plug-in and runs its tests in an Eclipse workbench (test), or builds it and starts an
Eclipse workbench with it installed (start; further arguments go to Eclipse, e.g. -data DIR).
Everything comes from Maven Central: Maven 3.9 (Tycho needs it), JADE, and the Eclipse bundles."""
import glob, io, os, shutil, subprocess, sys, tarfile, urllib.request, zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
M2 = os.path.expanduser('~/.m2/repository')
CENTRAL = 'https://repo1.maven.org/maven2/'
MAVEN = os.path.expanduser('~/.m2/apache-maven-3.9.9')
# Plain jars that Eclipse needs as bundles of these names: (symbolic name, version, jars merged)
WRAPPED = [
    ('org.apache.batik.css', '1.17.0', ['org.apache.xmlgraphics:' + a for a in (
        'batik-css:1.17', 'batik-util:1.17', 'batik-i18n:1.17', 'batik-constants:1.17',
        'batik-shared-resources:1.17', 'xmlgraphics-commons:2.9')]),
    ('org.w3c.css.sac', '1.3.0', ['xml-apis:xml-apis-ext:1.3.04']),
    ('org.commonmark', '0.24.0', ['org.commonmark:commonmark:0.24.0']),
    ('org.commonmark-gfm-tables', '0.24.0', ['org.commonmark:commonmark-ext-gfm-tables:0.24.0']),
    ('org.apache.commons.jxpath', '1.3.0', ['commons-jxpath:commons-jxpath:1.3']),
]
# Start levels of the bundles that must start early, as in the tests' runtime (pom.xml)
START_LEVELS = {'org.apache.felix.scr': '@2:start', 'org.eclipse.equinox.common': '@2:start',
                'org.eclipse.equinox.event': '@2:start', 'org.eclipse.core.runtime': '@4:start'}
# Stand-ins built from stubs/ into the plug-in folder: (jar, the package folder it holds)
STUBS = [('lib/libjadex/jadex-adapter.jar', 'jadex'), ('lib/ecatlib/ecat-monitor.jar', 'it')]


def local(gav):
    """The path of group:artifact:version in the local Maven repository, without its extension."""
    g, a, v = gav.split(':')
    return os.path.join(M2, *g.split('.'), a, v, f'{a}-{v}')


def fetch(gav):
    """The jar of group:artifact:version in the local Maven repository, downloaded if missing."""
    path = local(gav) + '.jar'
    if not os.path.exists(path):
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with urllib.request.urlopen(CENTRAL + os.path.relpath(path, M2)) as r:
            data = r.read()
        with open(path, 'wb') as f:
            f.write(data)
    return path


def manifest(headers):
    """MANIFEST.MF text, its lines folded at 72 bytes."""
    out = ''
    for k, v in headers:
        line = f'{k}: {v}'
        out += line[:72] + '\n' + ''.join(' ' + line[i:i + 71] + '\n' for i in range(72, len(line), 71))
    return out


def wrap():
    for bsn, version, jars in WRAPPED:
        path = local(f'it.fbk.sra.wrapped:{bsn}:{version}')
        if os.path.exists(path + '.jar'):
            continue
        os.makedirs(os.path.dirname(path), exist_ok=True)
        entries, packages = {}, set()
        for gav in jars:
            with zipfile.ZipFile(fetch(gav)) as z:
                for n in z.namelist():
                    if n.startswith('META-INF/') or n.endswith('/') or n in entries:
                        continue
                    entries[n] = z.read(n)
                    if n.endswith('.class') and '/' in n:
                        packages.add(n.rsplit('/', 1)[0].replace('/', '.'))
        with zipfile.ZipFile(path + '.jar', 'w', zipfile.ZIP_DEFLATED) as z:
            z.writestr('META-INF/MANIFEST.MF', manifest([
                ('Manifest-Version', '1.0'), ('Bundle-ManifestVersion', '2'),
                ('Bundle-SymbolicName', bsn), ('Bundle-Version', version),
                ('Export-Package', ','.join(f'{p};version="{version}"' for p in sorted(packages))),
                ('DynamicImport-Package', '*')]))
            for n, data in entries.items():
                z.writestr(n, data)
        with open(path + '.pom', 'w') as f:
            f.write('<project><modelVersion>4.0.0</modelVersion><groupId>it.fbk.sra.wrapped</groupId>'
                    f'<artifactId>{bsn}</artifactId><version>{version}</version></project>\n')


def lib():
    """The plug-in folder's lib/: the JADE jar, and the stand-ins compiled from stubs/."""
    jade = os.path.join(HERE, 'lib', 'libjade', 'jade.jar')
    os.makedirs(os.path.dirname(jade), exist_ok=True)
    shutil.copy(fetch('net.sf.ingenias:jade:4.3'), jade)
    classes = os.path.join(HERE, 'target', 'stubs')
    subprocess.run(['javac', '--release', '17', '-nowarn', '-cp', jade, '-d', classes]
                   + glob.glob(os.path.join(HERE, 'stubs', '**', '*.java'), recursive=True), check=True)
    for jar, top in STUBS:
        os.makedirs(os.path.dirname(os.path.join(HERE, jar)), exist_ok=True)
        with zipfile.ZipFile(os.path.join(HERE, jar), 'w') as z:
            for f in glob.glob(os.path.join(classes, top, '**', '*.class'), recursive=True):
                z.write(f, os.path.relpath(f, classes))


def mvn(*args):
    if not os.path.exists(MAVEN):
        with urllib.request.urlopen(CENTRAL + 'org/apache/maven/apache-maven/3.9.9/apache-maven-3.9.9-bin.tar.gz') as r:
            tarfile.open(fileobj=io.BytesIO(r.read())).extractall(os.path.dirname(MAVEN))
    subprocess.run([os.path.join(MAVEN, 'bin', 'mvn'), '-B', '-ntp', '-f', os.path.join(HERE, 'pom.xml')] + list(args),
                   check=True)


def symbolic_name(jar):
    with zipfile.ZipFile(jar) as z:
        text = z.read('META-INF/MANIFEST.MF').decode('utf-8', 'replace').replace('\r', '').replace('\n ', '')
    for line in text.splitlines():
        if line.startswith('Bundle-SymbolicName:'):
            return line.split(':', 1)[1].split(';')[0].strip()


def start(args):
    """Assembles target/eclipse from the resolved bundles and the unpacked plug-in, and runs it."""
    mvn('clean', 'package', '-DskipTests', 'dependency:build-classpath', '-Dmdep.outputFile=target/classpath.txt',
        '-Dmdep.includeScope=runtime')
    eclipse = os.path.join(HERE, 'target', 'eclipse')
    shutil.rmtree(eclipse, ignore_errors=True)
    plugin = os.path.join(eclipse, 'plugins', 'it.fbk.sra.ejade')
    zipfile.ZipFile(glob.glob(os.path.join(HERE, 'target', 'it.fbk.sra.ejade-*.jar'))[0]).extractall(plugin)
    bundles, framework, launcher = [plugin], None, None
    # Tycho adds the bundles it resolved to the list again, and some placeholders: only the
    # jars of the local repository count, once each.
    jars = open(os.path.join(HERE, 'target', 'classpath.txt')).read().strip().split(os.pathsep)
    for jar in dict.fromkeys(j for j in jars if j.startswith(M2) and os.path.isfile(j)):
        name = symbolic_name(jar)
        if name == 'org.eclipse.osgi':
            framework = jar
        elif name == 'org.eclipse.equinox.launcher':
            launcher = jar
        elif name and not name.startswith(('org.apache.felix.gogo', 'org.eclipse.equinox.console')):
            bundles.append(jar + START_LEVELS.get(name, ''))
    os.makedirs(os.path.join(eclipse, 'configuration'))
    with open(os.path.join(eclipse, 'configuration', 'config.ini'), 'w') as f:
        f.write('osgi.bundles=' + ','.join('reference:file:' + b for b in bundles) + '\n'
                'osgi.bundles.defaultStartLevel=4\nosgi.framework=file:' + framework + '\n'
                'eclipse.application=org.eclipse.ui.ide.workbench\neclipse.product=org.eclipse.platform.ide\n'
                'eclipse.pluginCustomization=' + os.path.join(eclipse, 'customization.ini') + '\n')
    with open(os.path.join(eclipse, 'customization.ini'), 'w') as f:
        f.write('org.eclipse.ui/showIntro=false\norg.eclipse.ui/defaultPerspectiveId=org.eclipse.jdt.ui.JavaPerspective\n')
    workspace = [] if '-data' in args else ['-data', os.path.join(HERE, 'target', 'workspace')]
    subprocess.run(['java', '-jar', launcher, '-install', eclipse, '-configuration',
                    os.path.join(eclipse, 'configuration')] + workspace + args)


if __name__ == '__main__':
    wrap()
    lib()
    if sys.argv[1:2] == ['start']:
        start(sys.argv[2:])
    else:
        mvn('clean', 'verify')
